/*
 * Runs once, on the first global layout of the dialog content. It sets the sheet's peek height to
 * the content's measured height, so the collapsed sheet shows all of it, and it dismisses the
 * dialog if that fails. After either outcome it unregisters itself.
 */
package com.ixvevex.cloud2.ui

import android.view.View
import android.view.ViewTreeObserver
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixvevex.asr.databinding.AddCloudServiceDialogBinding
import com.ixvevex.asr.debug.Logger as ErrorLogger

class BottomSheetLayoutListener(
    val view: View,
    val observer: ViewTreeObserver,
    val binding: AddCloudServiceDialogBinding,
    val bottomSheetDialog: BottomSheetDialog
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        /**
         * Set the peek height of the BottomSheetDialog to the measured height of the content
         */
        try {

            // The cast fails if the root has no parent yet, and `from` throws if the parent has no
            // BottomSheetBehavior; both cases go to the catch below.
            val parentView = binding.root.parent as View
            val bottomSheetBehavior = BottomSheetBehavior.from(parentView)
            bottomSheetBehavior.peekHeight = binding.root.measuredHeight
        } catch (e: Exception) {
            if (bottomSheetDialog.isShowing) {
                try {
                    bottomSheetDialog.dismiss()
                } catch (e2: Exception) {
                    ErrorLogger.logException(e2)
                }
            }
        }
        // A ViewTreeObserver that is no longer alive throws when used, so the view's current
        // observer is used in its place.
        if (observer.isAlive) {
            observer.removeOnGlobalLayoutListener(this)
        } else {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
