package com.solreto.cricketreplay

/**
 * As a data class, two geometries with equal width, height and rotation compare equal.
 */
data class PreviewGeometry(val width: Int, val height: Int, val rotation: Float)
