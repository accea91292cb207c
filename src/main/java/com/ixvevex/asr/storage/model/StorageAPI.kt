/*
 * Lists storage backends with stable integer ids; they are parcelable, and Room stores them as
 * those ids through the nested converter.
 */
package com.ixvevex.asr.storage.model

import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
@TypeConverters(StorageAPI.Converter::class)
enum class StorageAPI(val id: Int) : Parcelable {
    @Keep
    FILE(0),
    MEDIA_STORE(1),
    SAF(3) // id 2 is not used

    ;


    internal class Converter {
        @TypeConverter
        fun toId(storageAPI: StorageAPI) = storageAPI.id

        @TypeConverter
        fun fromId(id: Int) = StorageAPI.fromId(id)
    }

    companion object {
        private val map = values().associateBy(StorageAPI::id)

        /**
         * Lookup is by id, not by ordinal, so 3 maps to SAF; an unknown id such as 2 throws
         * IllegalArgumentException.
         */
        fun fromId(id: Int) = map[id] ?: throw IllegalArgumentException("Wrong id of $id")
    }

}
