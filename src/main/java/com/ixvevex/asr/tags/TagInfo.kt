package com.ixvevex.asr.tags

import com.ixvevex.asr.room.entities.Tag

/**
 * What is written into a recording file's metadata: its label, its tags and an emoji.
 */
class TagInfo private constructor() {
    var label: String = ""
    var tags: List<Tag> = emptyList()
    var emoji: String? = null

    companion object {
        fun create() = TagInfo()
    }
}
