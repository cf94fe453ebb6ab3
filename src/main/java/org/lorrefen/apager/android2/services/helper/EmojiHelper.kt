/*
 * Cleans emoji out of text according to an EEmojiProcessingMode. processText hands the text to
 * library-based removal or alias replacement, and each of those finishes with the regex pass in
 * replaceWithRegex. If the library throws, each falls back to that regex pass alone on the
 * original text. modeStringToEnum turns a stored setting string into a mode for processText.
 */
package org.lorrefen.apager.android2.services.helper

import com.vdurmont.emoji.EmojiParser

import java.util.regex.Pattern

import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.EEmojiProcessingMode

/**
 * Emoji processing helper
 */
object EmojiHelper {
    val TAG: String = EmojiHelper::class.java.simpleName

    /**
     * Process the given text with given mode
     */
    fun processText(
        mode: EEmojiProcessingMode,
        text: String?
    ): String {
        MyLogger.v(TAG, "processText() called with: mode = $mode, text = $text")
        // A null text yields an empty string, so callers always get a String back.
        if (text == null) {
            return ""
        }

        var result = text
        when (mode) {
            EEmojiProcessingMode.KEEP                 -> result = text
            EEmojiProcessingMode.REPLACE_WITH_ALIAS   -> result = replaceAlias(text)
            EEmojiProcessingMode.REMOVE               -> result = removeEmojis(text)
            EEmojiProcessingMode.REMOVE_VIA_REGEX     -> result = replaceWithRegex(text)
        }
        return result
    }

    /**
     * Removes all emoji found in text
     */
    private fun removeEmojis(text: String): String {
        return try {
            // The library strips only characters it knows as emoji, so the regex pass after it
            // also drops any remaining symbol outside the kept Unicode categories.
            val resultText = EmojiParser.removeAllEmojis(text)
            MyLogger.v(TAG, "Successfully remove all emojis with library, result: $resultText")

            // Additionally apply regex to the library result
            val regexResult = replaceWithRegex(resultText)
            MyLogger.v(TAG, "After additionally applying regex: $regexResult")
            regexResult
        } catch (ex: Exception) {
            MyLogger.e(TAG, "Error while removing all emojis, falling back to regex variant")
            return replaceWithRegex(text)
        }
    }

    /**
     * Replaces all emoji found in text with aliases
     */
    private fun replaceAlias(text: String): String {
        return try {
            // FitzpatrickAction.REMOVE drops skin-tone modifiers, so a toned emoji becomes its
            // base alias. Aliases such as :smile: are letters, digits, underscores and colons,
            // which the regex keeps, while any symbol still left becomes ":?:".
            val resultText = EmojiParser.parseToAliases(text, EmojiParser.FitzpatrickAction.REMOVE)
            MyLogger.d(TAG, "Successfully replaces all emojis with their aliases using library")
            replaceWithRegex(resultText, aliasMode = true)
        } catch (ex: Exception) {
            MyLogger.e(TAG, "Error while replacing all emojis with aliases, falling back to regex variant")
            return replaceWithRegex(text)
        }
    }

    /**
     * Removes all emoji found in text using regex variant
     */
    fun replaceWithRegex(
        text: String,
        log: Boolean = true,
        aliasMode: Boolean = false
    ): String {
        if (log) {
            MyLogger.v(TAG, "replaceWithRegex() called with: text = $text")
        }

        return try {
            // The negated class keeps letters, numbers, punctuation, separators, newline, currency
            // and math symbols. Everything else matches, including emoji, other symbols, combining
            // marks and control characters such as tab. Example: "Hi 😀!" becomes "Hi !", or "Hi
            // :?:!" in alias mode.
            val pattern = Pattern.compile("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{Zl}\\p{Zp}\\p{Zs}\\n\\p{Sc}\\p{Sm}]")
            val matcher = pattern.matcher(text)
            val result  = matcher.replaceAll(if (aliasMode) {
                ":?:"
            } else {
                ""
            })

            if (log) {
                MyLogger.v(TAG, "Result: $result")
            }
            result
        } catch (e: Exception) {
            if (log) {
                MyLogger.w(TAG, "Error while trying to remove emojis from text", e)
            }
            text
        }
    }

    fun modeStringToEnum(value: String?): EEmojiProcessingMode {
        MyLogger.d(TAG, "modeStringToEnum() called with: value = $value")
        // Only "keep", "remove" and "replace_alias" are recognized; null and any other string give
        // KEEP.
        return when (value) {
            null                    -> EEmojiProcessingMode.KEEP
            "keep"                  -> EEmojiProcessingMode.KEEP
            "remove"                -> EEmojiProcessingMode.REMOVE
            "replace_alias"         -> EEmojiProcessingMode.REPLACE_WITH_ALIAS
            else                    -> EEmojiProcessingMode.KEEP
        }
    }
}
