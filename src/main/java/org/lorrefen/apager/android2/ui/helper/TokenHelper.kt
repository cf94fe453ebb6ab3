package org.lorrefen.apager.android2.ui.helper

import android.content.Context
import kotlin.jvm.JvmStatic
import kotlin.text.Regex
import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.R

object TokenHelper {

    val TAG = javaClass.simpleName

    /**
     * Tokens used by Apager are expected to contain characters of lower-case alphabet
     * and numbers.
     */
    @JvmStatic
    fun isApagerRegToken(registeredAddress: String): Boolean {

        // verify input: exactly 8 characters, only lower-case letters and digits
        val regex = Regex("[0123456789abcdefghijklmnopqrstuvwxyz]{8}")
        // matches() needs the whole string to fit, so the length must be exactly 8. "ab12cd34"
        // passes, while "AB12CD34" and "ab12cd345" fail.
        return registeredAddress.matches(regex)
    }

    /**
     * Take a regular Apager token and enrich it a bit with useful information in some cases.
     */
    @JvmStatic
    fun enrichTokenSummary(registeredAddress: String, context: Context): String {
        val builder = StringBuilder()
        builder.append(context.getString(R.string.apager_token))
        builder.append(" ")
        builder.append(registeredAddress)
        // The check is case-sensitive: only upper-case "O" and the digit "0" trigger the hint. For
        // a token that passes isApagerRegToken, only '0' can occur.
        if (StringUtils.containsAny(registeredAddress, "O", "0")) {
            builder.append("\n\n")
            builder.append(
                    context.getString(R.string.token_char_explanation))
            builder.append("\n")
            val positionText: String = context.getString(R.string.position)
            val zeroText: String = context.getString(R.string.number_zero)
            val oText: String = context.getString(R.string.char_o)
            // Positions are 1-based, so for "a0b" the listed position is 2.
            var count = 0
            for (c in registeredAddress.toCharArray()) {
                count++
                if (StringUtils.containsAny(c.toString(), "O", "0")) {
                    builder.append(positionText)
                    builder.append(" ")
                    builder.append(count)
                    builder.append(": ")
                    // Here c is either 'O' or '0', so anything that is not '0' is reported as the
                    // letter.
                    builder.append(if (StringUtils.containsAny(c.toString(), "0")) zeroText else oText)
                    builder.append("\n")
                }
            }
        }

        return builder.toString()
    }
}
