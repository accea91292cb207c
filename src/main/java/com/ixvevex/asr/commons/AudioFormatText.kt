package com.ixvevex.asr.commons

import android.content.Context
import android.webkit.MimeTypeMap

/** A recording's format (its MIME type) as the trimmer shows it: "WAV @ audio/x-wav". */
object AudioFormatText {
    @JvmStatic
    fun getName(mime: String): String =
        (MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: mime.substringAfter('/')).uppercase()

    @JvmStatic
    fun getDescription(context: Context, mime: String): String = mime
}

/** A size in bytes as "1.2 MB" (SI units) or "1.1 MiB". */
object FileSizeText {
    @JvmStatic
    fun format(bytes: Long, si: Boolean): String = com.ixvevex.asr.AppHelper.humanReadableByteCount(bytes, si)
}

/** A colour of the theme (an attribute) or a colour resource. */
object ThemeColors {
    @JvmStatic
    fun get(context: Context, id: Int): Int {
        val value = android.util.TypedValue()
        return if (context.theme.resolveAttribute(id, value, true)) value.data else androidx.core.content.ContextCompat.getColor(context, id)
    }
}

/** Whether the app may post notifications (always below Android 13). */
object NotificationPermissionHelper {
    @JvmStatic
    fun hasPostNotificationPermission(context: Context): Boolean =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU || androidx.core.content.ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
}

/** Opens the app's page in the system settings, where a permanently denied permission can be granted. */
object PermissionSettingsOpener {
    @JvmStatic
    fun open(context: Context) {
        context.startActivity(
            android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.fromParts("package", context.packageName, null))
        )
    }
}
