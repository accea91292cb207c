package com.ixvevex.asr.common.permissions

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Parceled by name, not id, so reordering constants or changing ids keeps old parcels readable,
 * but renaming does not.
 */
@Keep
enum class PermissionResult(val id: Int) : Parcelable {

    GRANTED(0),
    DENIED(1);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(p0: Parcel, p1: Int) {
        p0.writeString(name)
    }

    companion object {
        /**
         * Public static CREATOR field for the platform's Parcelable lookup.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PermissionResult> = object : Parcelable.Creator<PermissionResult> {
            override fun createFromParcel(p0: Parcel): PermissionResult {
                return PermissionResult.valueOf(p0.readString()!!)
            }

            override fun newArray(p0: Int): Array<PermissionResult?> {
                return arrayOfNulls(p0)
            }
        }

        const val RESULT_KEY = "permission-result"
    }
}
