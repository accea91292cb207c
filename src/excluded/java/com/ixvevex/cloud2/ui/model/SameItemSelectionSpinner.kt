package com.ixvevex.cloud2.ui.model

import android.content.Context
import android.util.AttributeSet
import unnamed.q7

/**
 * setSelection checks position against selectedItemPosition first, then passes it to q7 before
 * calling the callback.
 */
class SameItemSelectionSpinner(context: Context, attrs: AttributeSet) : q7(context, attrs) {
    /**
     * Null until setSelectionCallback is called; without it, no callback is made.
     */
    private var selectionCallback : SelectionCallback? = null

    fun setSelectionCallback(selectionCallback: SelectionCallback) {
        this.selectionCallback = selectionCallback
    }

    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        // Also report a selection when the already selected item is picked again
        if (sameSelected)
            selectionCallback?.onSameItemSelected(position)
    }

    interface SelectionCallback {
        fun onSameItemSelected(position: Int)
    }
}
