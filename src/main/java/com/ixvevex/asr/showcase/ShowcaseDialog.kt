package com.ixvevex.asr.showcase

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * One hint of a showcase: the view or menu item (viewId) it is about, the colours it is shown in
 * and its text. isView, shape and target are kept for callers that point at a view.
 */
data class ShowcasePackage(
    val isView: Boolean,
    val viewId: Int,
    val shape: Int,
    val backgroundColor: Int,
    val textColor: Int,
    val text: String,
    val target: View?,
)

/** Shows the hints one after another; onCompleted runs after the last. */
class ShowcaseDialog(
    private val activity: Activity,
    private val anchor: View?,
    private val packages: List<ShowcasePackage>,
    private val onCompleted: () -> Unit,
) {
    fun show() = show(0)

    private fun show(index: Int) {
        if (index >= packages.size) {
            onCompleted()
            return
        }
        AlertDialog.Builder(activity).setMessage(packages[index].text)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { show(index + 1) }.show()
    }
}
