package com.ixvevex.asr.callstate

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/** What the call-state listeners tell: a call rings (pause), the phone is idle again after a call (resume). */
interface CallListenerCallback {
    fun onPause()
    fun onResume()
}

object TelephonyUtils {
    fun getTelephonyManager(context: Context) = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
}

object PhonePermissionUtils {
    fun hasReadPhoneStatePermission(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
}
