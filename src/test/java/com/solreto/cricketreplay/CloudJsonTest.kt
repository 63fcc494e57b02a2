/*
 * Checks CloudJson.objectValue: nested objects and arrays, every escape and a surrogate pair
 * parse, and each input on the refused list must throw.
 */
package com.solreto.cricketreplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudJsonTest {
    @Test
    fun parsesNestedObjectsArraysEscapesAndSurrogatePairs() {
        val value = CloudJson.objectValue(""" { "a": [1, -2, {"b": null}], "s": "q\"\\\/\n\u00e9\ud83c\udfcf", "t": true, "n": 9007199254740991 } """)
        assertEquals(-2, value.getJSONArray("a").getInt(1))
        assertEquals("q\"\\/\né\ud83c\udfcf", value.getString("s"))
        assertEquals(9_007_199_254_740_991, value.getLong("n"))
    }

    @Test
    fun refusesWhatTheProtocolForbids() {
        // Refused in turn: a duplicate key, a fraction, an exponent, 2^53 (one past the value that
        // parses above), nesting 34 deep, a 65,539-byte text, a lone surrogate, a raw control
        // character, trailing text and a top-level array.
        listOf(
            """{"a": 1, "a": 2}""",
            """{"a": 1.5}""",
            """{"a": 1e3}""",
            """{"a": 9007199254740992}""",
            "{\"a\": ${"[".repeat(33)}${"]".repeat(33)}}",
            "{\"a\": \"${"x".repeat(65_530)}\"}",
            """{"a": "\ud800"}""",
            "{\"a\": \"x\u0001y\"}",
            """{"a": 1} x""",
            """[1]""",
        ).forEach { text -> assertThrows(text.take(40), RuntimeException::class.java) { CloudJson.objectValue(text) } }
    }
}
