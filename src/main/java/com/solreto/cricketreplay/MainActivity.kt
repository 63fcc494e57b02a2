package com.solreto.cricketreplay

import android.app.Activity
import android.os.Bundle

/**
 * Shows the recording frame and owns the match session; a user's actions are calls on [session].
 */
class MainActivity : Activity() {
    internal lateinit var session: CloudSession
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = RecordingFrame(this)
        setContentView(frame)
        session = CloudSession(this).also { it.validateReceivedReview = ReviewValidator(frame) }
    }

    override fun onResume() {
        super.onResume()
        session.foreground(true)
    }

    override fun onPause() {
        session.foreground(false)
        super.onPause()
    }

    override fun onDestroy() {
        session.destroy()
        super.onDestroy()
    }
}
