/*
 * Fixed set of four emoji handling modes, from keeping to alias replacement.
 */
package org.lorrefen.apager.android2.model

enum class EEmojiProcessingMode {
    KEEP,

    REMOVE,

    REMOVE_VIA_REGEX,

    REPLACE_WITH_ALIAS
}
