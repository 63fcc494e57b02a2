/*
 * Retention and review lengths in seconds, compared by value.
 */
package com.solreto.cricketreplay

data class RecordingConfig(val retentionSeconds: Int, val reviewSeconds: Int)
