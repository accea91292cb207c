package com.ixvevex.asr.model

import android.content.Context
import com.ixvevex.asr.App
import com.ixvevex.asr.R
import com.ixvevex.asr.room.repository.TagRepository

/**
 * The tag whose recordings a list shows: a tag's id and name, or id -1 for all recordings. The
 * selection is kept in the settings, so the list and the picker open on the last tag chosen.
 */
class RecordingTag(val id: Long, val name: String) {

    override fun toString(): String = "RecordingTag(id=$id, name=$name)"

    companion object {
        private const val SELECTED_TAG_ID = "SELECTED_TAG_ID"

        fun all(context: Context) = RecordingTag(-1L, context.getString(R.string.all_recordings))

        /** The tag chosen last, or all recordings when none was chosen or its tag is gone. */
        fun getSelected(context: Context): RecordingTag {
            val id = App.getAppSettings().getSettingLong(SELECTED_TAG_ID, -1L)
            val tag = if (id == -1L) null else TagRepository.getInstance().getTag(id)
            return if (tag == null) all(context) else RecordingTag(tag.id, tag.name)
        }

        fun select(tag: RecordingTag) {
            App.getAppSettings().saveSettingLong(SELECTED_TAG_ID, tag.id)
        }
    }
}
