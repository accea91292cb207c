package com.ixvevex.asr.common.spinner

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner that notifies selectionCallback from setSelection(position) when the position already
 * selected is chosen again.
 */
class SameItemSelectionSpinner : AppCompatSpinner {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var selectionCallback: SelectionCallback? = null

    // Also reports a selection when the already selected item is picked again
    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            selectionCallback?.onItemSelected(position)
        }
    }

    interface SelectionCallback {
        fun onItemSelected(position: Int)
    }
}
