/*
 * STAND-IN support: lets a JVM caller (the launcher and the tests) wait for a session's callbacks,
 * which arrive on the session's own thread, while Robolectric's clock is moved forward for the
 * app's timers; on a phone the clock moves by itself.
 */
package com.solreto.cricketreplay.stubs

import com.solreto.cricketreplay.CloudSession
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.shadows.ShadowSystemClock

fun <T> await(action: ((T) -> Unit) -> Unit): T {
    val box = LinkedBlockingQueue<List<T>>()
    action { box.put(listOf(it)) }
    return (box.poll(30, TimeUnit.SECONDS) ?: error("No answer in 30 s")).single()
}

// Runs a session call that ends in (Exception?) -> Unit and throws the error it reports.
fun settle(action: ((Exception?) -> Unit) -> Unit) {
    await(action)?.let { throw it }
}

internal fun status(session: CloudSession): JSONObject = await { session.status(it) }

// Polls status() until it matches, moving Robolectric's clock stepMs every 100 ms of real time.
internal fun statusWhen(session: CloudSession, seconds: Int = 30, stepMs: Long = 200, condition: (JSONObject) -> Boolean): JSONObject {
    repeat(seconds * 10) {
        val current = status(session)
        if (condition(current)) return current
        ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs))
        Thread.sleep(100)
    }
    error("Status never matched: ${status(session)}")
}
