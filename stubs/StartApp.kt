/*
 * STAND-IN: the phone's launcher. Starts the match server stand-in, launches MainActivity under
 * Robolectric, activates its session on the stand-in as the Host, creates a match and prints the
 * session's status(). Run: mvn -q test -Dtest=StartApp
 */
package com.solreto.cricketreplay.stubs

import com.solreto.cricketreplay.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        MatchServer().use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            val session = activity.get().session
            settle { session.activate(server.origin, it) }
            settle { session.create(it) }
            println(statusWhen(session) { it.getString("state") == "connected" }.toString(2))
            activity.pause().stop().destroy()
        }
    }
}
