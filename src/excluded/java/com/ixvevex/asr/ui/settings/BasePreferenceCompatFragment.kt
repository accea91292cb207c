/*
 * Base class for settings screens that are built from one preference XML resource.
 * onCreatePreferences points the preference manager at the app's named preferences file, inflates
 * the resource and then calls the subclass hook. A change listener is registered in onResume and
 * removed in onPause, so onPreferencesChanged runs only while the screen is resumed. Network state
 * from NetworkStateProvider is collected for as long as the view exists, and it keeps
 * isDeviceOnline current. Title changes go through an activity-scoped view model that every
 * fragment of the activity shares.
 */
package com.ixvevex.asr.ui.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.XmlRes
import androidx.preference.PreferenceFragmentCompat
import com.ixvevex.asr.preferences.AppPreferences
import unnamed.ActivityTitlePackage
import unnamed.Logger
import unnamed.NetworkStateProvider
import unnamed.R
import unnamed.activityViewModels
import unnamed.launchIn
import unnamed.lifecycleScope
import unnamed.onEach

abstract class BasePreferenceCompatFragment(@XmlRes val preferenceResource: Int) : PreferenceFragmentCompat() {

    abstract fun onPreferencesCreated(savedInstances: Bundle?, rootKey: String?)

    abstract fun onPreferencesChanged(prefs: SharedPreferences, s: String)

    private val baseLogTag = "BasePreferenceCompatFragment"

    /**
     * Scoped to the activity, so every settings fragment in it gets the same instance.
     */
    val settingsSharedViewModel: SettingsSharedViewModel by activityViewModels {
        SettingsSharedViewModel.Factory(requireActivity().application)
    }


    /**
     * flag to determine if device is online
     */
    var isDeviceOnline = NetworkStateProvider.isOnline()


    override fun onCreatePreferences(savedInstances: Bundle?, rootKey: String?) {

        //Use the app's shared preference file
        preferenceManager.sharedPreferencesName = getString(R.string.key_preference_file)
        // The file name must be set before inflating, so the inflated preferences read and write
        // that file; the subclass hook runs afterwards so it can look up the inflated preferences.
        setPreferencesFromResource(preferenceResource, rootKey)
        onPreferencesCreated(savedInstances, rootKey)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The collection is bound to the view's lifecycle scope, so it stops when the view is
        // destroyed and starts again on each new view.
        NetworkStateProvider.networkStateFlow().onEach {
            //log the state
            if (Logger.isEnabled()) Logger.log(baseLogTag, "networkStateFlow -> $it")
            isDeviceOnline = it.isConnected()
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Held in a field so the same instance is passed to register and unregister; a new lambda
     * would not match the registered one. It also gives the listener a strong reference, because
     * SharedPreferences keeps its listeners only weakly.
     */
    private val sharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            onPreferencesChanged(sharedPreferences, key)
        }

    override fun onPause() {
        super.onPause()
        AppPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

    }

    override fun onResume() {
        super.onResume()
        AppPreferences.getPreferences().registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

    }

    fun setActivityTitle(activityTitlePackage: ActivityTitlePackage) {
        if (Logger.isEnabled()) Logger.log(baseLogTag, "activityTitlePackage -> $activityTitlePackage")
        settingsSharedViewModel.updateActivityTitle(activityTitlePackage)
    }

}
