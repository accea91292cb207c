/*
 * Shows a cancelable bottom sheet that lists the given service providers and reports the one the
 * user taps. A BottomSheetLayoutListener is attached to the inflated view before it becomes the
 * dialog content, so that on the first layout pass it can size the sheet to its content. Tapping a
 * row calls the listener first and then dismisses the sheet. Failures from dismiss or show are
 * logged and not rethrown.
 */
package com.ixvevex.cloud2.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixvevex.cloud2.model.ServiceProvider
import com.ixvevex.asr.databinding.AddCloudServiceDialogBinding
import com.ixvevex.asr.debug.Logger as ErrorLogger

class AddCloudServiceDialog(private val context: Context, private val listener: ServiceProviderListener) : ServiceDialog {

    private val logTag = "AddCloudServiceDialog"

    fun showServiceProviders(serviceProviders: List<ServiceProvider>) {
        /**
         * Init BottomSheetDialog
         */
        val bottomSheetDialog = BottomSheetDialog(context)
        val binding = AddCloudServiceDialogBinding.inflate(LayoutInflater.from(context))
        val view = binding.root
        val viewTreeObserver = view.viewTreeObserver
        // This is registered before setContentView and show, so it is already in place when the
        // attached view gets its first layout.
        viewTreeObserver.addOnGlobalLayoutListener(BottomSheetLayoutListener(view, viewTreeObserver, binding, bottomSheetDialog))
        bottomSheetDialog.setContentView(binding.root)
        bottomSheetDialog.setCancelable(true)
        bottomSheetDialog.setCanceledOnTouchOutside(true)

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@AddCloudServiceDialog.context)
            itemAnimator = DefaultItemAnimator()
            // The listener is called before dismiss, so the choice is still delivered even if
            // dismissing throws.
            adapter = ServiceProviderAdapter(serviceProviders) { serviceProvider ->
                listener.onServiceProviderSelected(serviceProvider)
                try {
                    bottomSheetDialog.dismiss()
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }
        }
        try {
            // If show throws, the error is only logged and the method returns with no sheet on
            // screen.
            bottomSheetDialog.show()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    interface ServiceProviderListener {
        fun onServiceProviderSelected(serviceProvider: ServiceProvider)
    }
}
