package com.ixvevex.asr.common.spinner

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner that notifies selectionCallback from setSelection(position), including when the same
 * position is chosen again.
 */
class SameItemSelectionSpinner : AppCompatSpinner {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var selectionCallback: SelectionCallback? = null

    // Also reports a selection when the already selected item is picked again
    override fun setSelection(position: Int) {
        super.setSelection(position)
        // Checked after super.setSelection has run, so this compares against the position the
        // spinner now holds.
        if (position == selectedItemPosition) {
            selectionCallback?.onItemSelected(position)
        }
    }

    interface SelectionCallback {
        fun onItemSelected(position: Int)
    }
}
