/*
 * A permission outcome that can be passed in a Parcel. It is written by constant name, not by id,
 * and read back with valueOf, so renaming a constant makes earlier parcels unreadable, while
 * changing an id does not.
 */
package com.ixvevex.asr.common.permissions

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
enum class PermissionResult(val id: Int) : Parcelable {

    GRANTED(0),
    DENIED(1);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PermissionResult> = object : Parcelable.Creator<PermissionResult> {
            override fun createFromParcel(source: Parcel): PermissionResult {
                return PermissionResult.valueOf(source.readString()!!)
            }

            override fun newArray(size: Int): Array<PermissionResult?> {
                return arrayOfNulls(size)
            }
        }

        const val RESULT_KEY = "permission-result"
    }
}
