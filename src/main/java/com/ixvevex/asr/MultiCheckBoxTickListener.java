/*
 * Callback for a checkbox tick, giving its new checked state and position.
 */
package com.ixvevex.asr;

public interface MultiCheckBoxTickListener {
void onMultiCheckBoxTick(boolean isChecked,int position);
}
