/*
 * Relays OkHttp WebSocket callbacks onto a CloudSession's queue, each tagged with the epoch of the
 * socket it was created for. Text messages are parsed as a JSON object and passed to event;
 * failure and close both lead to disconnected.
 */
package com.solreto.cricketreplay

import java.io.IOException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class CloudSocketListener(
    private val session: CloudSession,
    private val epoch: Long
) : WebSocketListener() {

    override fun onMessage(webSocket: WebSocket, text: String) {
        // The arrival time is read on the socket thread before queuing, so any wait in the queue
        // does not shift it.
        val received = session.now()
        session.enqueue {
            // Ignore callbacks from a superseded socket.
            if (epoch != session.socketEpoch) return@enqueue
            try {
                session.event(CloudJson.objectValue(text), received)
            } catch (e: Throwable) {
                // An IOException is reported through failed, leaving the session otherwise
                // unblocked.
                if (e is IOException) {
                    session.failed(e)
                } else {
                    // Any other failure while handling the event blocks the session.
                    session.block("revoked")
                }
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        session.enqueue {
            // A failure from an older socket must not tear down the socket that replaced it.
            if (epoch != session.socketEpoch) return@enqueue
            session.disconnected()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        session.enqueue {
            if (epoch != session.socketEpoch) return@enqueue
            session.disconnected()
        }
    }
}
