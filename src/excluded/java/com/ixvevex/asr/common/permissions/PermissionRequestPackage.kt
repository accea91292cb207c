/*
 * Packs a permission request (request code, reason text, permission names, a deny-button flag and
 * a PermissionGroup) into a Parcelable so it can travel as an Intent extra or a Bundle entry under
 * one fixed key. writeToParcel and CREATOR must use the same field order: int, string, string
 * array, int flag, then the group name.
 */
package com.ixvevex.asr.common.permissions

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import unnamed.PermissionGroup

@Keep
data class PermissionRequestPackage(
    val requestCode: Int,
    val requestReason: String,
    val requiredPermissions: Array<String>,
    val showDenyButton: Boolean,
    val permissionGroup: PermissionGroup
) : Parcelable {

    /**
     * Stores the package under ARG_KEY, the same key toBundle uses, so a reader needs only that
     * one key for either container.
     */
    fun putToIntent(intent: Intent) {
        intent.putExtra(ARG_KEY, this)
    }

    fun toBundle(bundle: Bundle) = bundle.apply {
        putParcelable(ARG_KEY, this@PermissionRequestPackage)
    }

    /**
     * Compares the permission array by content rather than identity and leaves permissionGroup
     * out, so two packages that differ only in group are equal; hashCode uses the same four fields
     * so equal objects hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PermissionRequestPackage

        if (requestCode != other.requestCode) return false
        if (requestReason != other.requestReason) return false
        if (!requiredPermissions.contentEquals(other.requiredPermissions)) return false
        if (showDenyButton != other.showDenyButton) return false

        return true
    }

    override fun hashCode(): Int {
        var result = requestCode
        result = 31 * result + requestReason.hashCode()
        result = 31 * result + requiredPermissions.contentHashCode()
        result = 31 * result + showDenyButton.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(p0: Parcel, p1: Int) {
        p0.writeInt(requestCode)
        p0.writeString(requestReason)
        p0.writeStringArray(requiredPermissions)
        // The Boolean is written as 1 or 0 and read back as "not zero", so a written 1 becomes
        // true.
        p0.writeInt(if (showDenyButton) 1 else 0)
        // The enum is stored by name, and CREATOR restores it with valueOf, which throws if that
        // name no longer exists in PermissionGroup.
        p0.writeString(permissionGroup.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PermissionRequestPackage> = object : Parcelable.Creator<PermissionRequestPackage> {
            override fun createFromParcel(p0: Parcel): PermissionRequestPackage = PermissionRequestPackage(
                p0.readInt(), p0.readString()!!, p0.createStringArray()!!, p0.readInt() != 0, PermissionGroup.valueOf(p0.readString()!!)
            )

            override fun newArray(p0: Int): Array<PermissionRequestPackage?> = arrayOfNulls(p0)
        }


        private const val ARG_KEY = "permission-request-package"

    }
}
