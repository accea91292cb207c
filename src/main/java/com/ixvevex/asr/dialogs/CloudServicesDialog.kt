package com.ixvevex.asr.dialogs

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.ixvevex.asr.R
import com.ixvevex.cloud.settings.NewCloudSettingsActivity

/**
 * Tells what the cloud services do and leads to their settings.
 */
class CloudServicesDialog private constructor(private val context: Context) {

    fun show() {
        AlertDialog.Builder(context)
            .setTitle(R.string.cloud_services)
            .setMessage(R.string.cloud_services_message)
            .setPositiveButton(R.string.cloud_services_setup) { _, _ ->
                context.startActivity(Intent(context, NewCloudSettingsActivity::class.java))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        fun create(context: Context) = CloudServicesDialog(context)
    }
}
