/*
 * Sets a window's navigation bar to a color derived from the changer's elevation while the owner
 * is started. On stop it puts back the color the theme gave when this helper was built.
 * Constructing the helper registers it on the changer's lifecycle.
 */
package com.ixvevex.asr.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ixvevex.asr.debug.Logger

class INavigationBarColorChangerHelper(private val changer: INavigationBarColorChanger) : DefaultLifecycleObserver {

    /**
     * Read once at construction, so every onStop restores this same value.
     */
    private val originalNavigationBarColor = changer.context().resolveColor(android.R.attr.navigationBarColor)
    private val tag = "INavigationBarColorChangerHelper"

    init {
        changer.lifecycle().addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        if (Logger.isEnabled()) {
            Logger.log(tag, "onStop() -> originalNavigationBarColor: $originalNavigationBarColor")
        }
        // With no window, both onStart and onStop change nothing.
        changer.window()?.navigationBarColor = originalNavigationBarColor

    }

    override fun onStart(owner: LifecycleOwner) {
        if (Logger.isEnabled()) {
            Logger.log(tag, "onStart() -> elevation: ${changer.elevation()}, window: ${changer.window()}")
        }
        val navigationBarColorToSet = ElevationColors.colorForElevation(changer.context(), changer.elevation())
        if (Logger.isEnabled()) {
            Logger.log(tag, "onStart() ->  navigationBarColorToSet: $navigationBarColorToSet")
        }
        changer.window()?.navigationBarColor = navigationBarColorToSet

        if (Logger.isEnabled()) {
            Logger.log(tag, "onStart() -> AFTER: window?.navigationBarColor: ${changer.window()?.navigationBarColor}")
        }
    }
}
