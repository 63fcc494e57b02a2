/*
 * Parses text into org.json objects with a strict recursive-descent reader: the top level must be
 * an object, keys may not repeat, numbers must be safe integers, nesting is limited and nothing
 * may follow the value. Reader holds one cursor, at, that every helper advances, and any violation
 * throws IllegalStateException.
 */
package com.solreto.cricketreplay

import org.json.JSONArray
import org.json.JSONObject

object CloudJson {
	fun objectValue(text: String): JSONObject {
		// The cap counts UTF-8 bytes, matching the limit in readControl.
		check(text.toByteArray().size <= 65536)
		return Reader(text).parse()
	}

	private class Reader(private val text: String) {
		private var at = 0
		fun parse(): JSONObject { val result = value(0) as? JSONObject ?: throw IllegalStateException("Object required"); space(); check(at == text.length); return result }
		private fun space() { while (at < text.length && text[at] in " \r\n\t") at += 1 }
		private fun take(c: Char): Boolean { space(); if (at < text.length && text[at] == c) { at += 1; return true }; return false }
		private fun value(depth: Int): Any {
			// Depth 0 is the top-level value, so a value nested 33 containers deep fails.
			check(depth <= 32); space(); check(at < text.length)
			return when (text[at]) {
				'{' -> { at += 1; JSONObject().also { if (!take('}')) while (true) { space(); val key = string(); check(!it.has(key) && take(':')) { "Duplicate or invalid JSON key" }; it.put(key, value(depth + 1)); if (take('}')) break else check(take(',')) } } }
				'[' -> { at += 1; JSONArray().also { if (!take(']')) while (true) { it.put(value(depth + 1)); if (take(']')) break else check(take(',')) } } }
				'"' -> string()
				else -> {
					val start = at
					// A bare token ends at whitespace or a delimiter, so "1.5" or "1e3" is read
					// whole and then rejected.
					while (at < text.length && text[at] !in " \r\n\t,}]") at += 1
					// Numbers must be integers within the JavaScript safe integer range.
					when (val token = text.substring(start, at)) { "true" -> true; "false" -> false; "null" -> JSONObject.NULL; else -> (token.takeIf { it.matches(Regex("""-?(0|[1-9][0-9]*)""")) }?.toLong() ?: throw IllegalStateException("Safe integer required")).also { check(it in -9_007_199_254_740_991..9_007_199_254_740_991) } }
				}
			}
		}
		private fun string(): String {
			// Object keys are read here too, so an unquoted key fails this check.
			check(at < text.length && text[at++] == '"')
			return buildString {
				while (true) {
					check(at < text.length); val c = text[at++]
					if (c == '"') break
					// Raw control characters below space must be escaped.
					check(c >= ' ')
					if (c != '\\') append(c) else {
						check(at < text.length)
						when (val e = text[at++]) {
							'"', '\\', '/' -> append(e); 'b' -> append('\b'); 'f' -> append('\u000C'); 'n' -> append('\n'); 'r' -> append('\r'); 't' -> append('\t')
							'u' -> { check(at + 4 <= text.length); val hex = text.substring(at, at + 4); check(hex.all { it in "0123456789abcdefABCDEF" }); append(hex.toInt(16).toChar()); at += 4 }
							else -> throw IllegalStateException("Invalid JSON escape")
						}
					}
				}
			}.also { var i = 0; while (i < it.length) { if (it[i].isHighSurrogate()) { check(i + 1 < it.length && it[i + 1].isLowSurrogate()); i += 2 } else { check(!it[i].isLowSurrogate()); i += 1 } } }
		}
	}
}
