package com.ixvevex.asr.ui

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.Window
import androidx.lifecycle.Lifecycle
import com.google.android.material.elevation.ElevationOverlayProvider

/** What INavigationBarColorChangerHelper colours: a context, its lifecycle, its window and the elevation to match. */
interface INavigationBarColorChanger {
    fun context(): Context
    fun lifecycle(): Lifecycle
    fun window(): Window?
    fun elevation(): Float
}

/** A screen whose navigation bar takes the colour of its bottom panel's elevation. */
interface NavigationBarColorHost : INavigationBarColorChanger {
    fun getHostActivity(): Activity
    fun getHostLifecycle(): Lifecycle
    fun getHostWindow(): Window?
    fun getNavigationBarElevation(): Float

    override fun context(): Context = getHostActivity()
    override fun lifecycle() = getHostLifecycle()
    override fun window() = getHostWindow()
    override fun elevation() = getNavigationBarElevation()
}

/** The theme's surface colour at an elevation, as Material dark themes show it. */
object ElevationColors {
    fun colorForElevation(context: Context, elevation: Float): Int =
        ElevationOverlayProvider(context).compositeOverlayWithThemeSurfaceColorIfNeeded(elevation)
}

/** The colour a theme attribute holds. */
fun Context.resolveColor(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.data
}
