/*
 * Builds the phones for one InternetMatchTest. The helpers run in order: created() activates the
 * host and makes the match. joined() takes a fresh invite from the host and joins a phone, and
 * approved() has the host grant that phone's requested role. Each helper waits through statusWhen
 * until the change shows in status. close() destroys every phone, then the activity and last the
 * server.
 */
package com.solreto.cricketreplay

import com.solreto.cricketreplay.stubs.MatchServer
import com.solreto.cricketreplay.stubs.await
import com.solreto.cricketreplay.stubs.settle
import com.solreto.cricketreplay.stubs.statusWhen
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.robolectric.Robolectric

// The phones of one match: the host is MainActivity's session; the others share the process under
// their own CloudCrypto namespaces. All of them talk to the match server stand-in.
class Phones : AutoCloseable {
    val server = MatchServer()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    internal val host = activity.get().session
    private val phones = mutableListOf<CloudSession>()

    /**
     * The OkHttpClient goes to CloudHttp only when one is given; otherwise CloudHttp's
     * two-argument constructor is used. Each phone is kept so close can destroy it.
     */
    internal fun phone(namespace: String, client: OkHttpClient? = null) = CloudSession(activity.get(), CloudCrypto(activity.get(), namespace),
        { key, origin -> if (client == null) CloudHttp(key, origin) else CloudHttp(key, origin, client) }).also {
        // Joined as MainActivity joins its own session.
        it.validateReceivedReview = ReviewValidator(RecordingFrame(activity.get()))
        phones += it
    }

    internal fun created(): CloudSession {
        settle { host.activate(server.origin, it) }
        settle { host.create(it) }
        statusWhen(host) { it.getString("state") == "connected" }
        return host
    }

    /**
     * Waits for host.qr's callback, rethrows the error it reports, and otherwise returns the
     * invite.
     */
    fun qr(): JSONObject = await<Pair<JSONObject?, Exception?>> { done -> host.qr { qr, error -> done(Pair(qr, error)) } }
        .let { it.second?.let { error -> throw error }; it.first!! }

    /**
     * The label is the namespace without its trailing dash, so "camera-" joins as "camera";
     * deviceId and the tests find devices by that label.
     */
    internal fun joined(namespace: String, role: String, client: OkHttpClient? = null, phone: CloudSession = phone(namespace, client)): CloudSession = phone.also {
        val invite = qr()
        settle { phone.activate(server.origin, it) }
        settle { phone.join(invite, role, namespace.removeSuffix("-"), it) }
    }

    /**
     * Waits until the host's status lists a device with the label, then returns its id; with a
     * repeated label, the first one listed wins.
     */
    fun deviceId(label: String) = statusWhen(host) { s -> devices(s).any { it.getString("label") == label } }
        .let { s -> devices(s).first { it.getString("label") == label }.getString("id") }

    fun devices(status: JSONObject) = status.optJSONArray("devices")?.let { a -> (0 until a.length()).map(a::getJSONObject) } ?: emptyList()

    internal fun approved(namespace: String, role: String, client: OkHttpClient? = null, phone: CloudSession = phone(namespace, client)) = joined(namespace, role, client, phone).also {
        // Grants exactly the role that was requested, then waits until the phone reports connected
        // in that role.
        settle { host.decide(deviceId(namespace.removeSuffix("-")), role, it) }
        statusWhen(phone) { it.getString("state") == "connected" && it.getString("role") == role }
    }

    override fun close() {
        phones.forEach(CloudSession::destroy)
        activity.pause().stop().destroy()
        server.close()
    }
}
