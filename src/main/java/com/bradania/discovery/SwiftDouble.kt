package com.bradania.discovery

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Accepts plain decimal and exponent forms plus inf, infinity and nan in any case, each with an
 * optional sign; anything else parses to null.
 */
object SwiftDouble {
    private val DECIMAL = Regex("""[+-]?(\d+(\.\d*)?|\.\d+)([eE][+-]?\d+)?""")
    private val SPECIAL = Regex("""[+-]?(inf|infinity|nan)""", RegexOption.IGNORE_CASE)

    fun parse(text: String): Double? =
        when {
            DECIMAL.matches(text) -> text.toDouble()
            SPECIAL.matches(text) ->
                when {
                    // Any signed NaN, such as "-nan", yields plain NaN.
                    text.endsWith("nan", ignoreCase = true) -> Double.NaN
                    text.startsWith('-') -> Double.NEGATIVE_INFINITY
                    else -> Double.POSITIVE_INFINITY
                }
            else -> null
        }
}
