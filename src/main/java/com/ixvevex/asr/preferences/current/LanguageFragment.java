/*
 * Builds the language settings screen. The locale list is narrowed to the languages in the
 * supported_languages array and preselected from the stored SELECTED_LOCALE, and two entries open
 * a translators dialog or an email draft. When the locale changes, the summary is refreshed, the
 * locale is applied and the activity is restarted from a posted Handler task, so the new strings
 * are loaded.
 */
package com.ixvevex.asr.preferences.current;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.AppSettings.SettingKey;
import com.ixvevex.asr.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class LanguageFragment extends BasePreferenceFragment {
    public ListPreference localePreference;
    public Preference translatorsPreference;
    public Preference translatePreference;

    private void restartActivity() {
        Intent intent = getActivity().getIntent();
        // Only NO_ANIMATION is added here, and the zero transitions around finish keep the
        // relaunch of the same intent free of animation; the launch goes through the base
        // startActivity override.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.current_pref_language, rootKey);
        getActivity().setTitle(R.string.language);
        localePreference = (ListPreference) findPreference("SELECTED_LOCALE");
        translatorsPreference = findPreference("TRANSLATORS");
        translatorsPreference.setOnPreferenceClickListener(this);
        translatePreference = findPreference("TRANSLATE_PREF");
        translatePreference.setOnPreferenceClickListener(this);
        // Must follow the findPreference call above, because loadLocaleOptions reads the entries
        // and values of localePreference.
        loadLocaleOptions();
    }

    @Override
    public boolean processClick(Preference preference) {
        if (preference == translatePreference) {
            sendTranslationEmail();
        }
        if (preference == translatorsPreference) {
            showTranslatorsDialog();
        }
        return true;
    }

    @Override
    public void processSharedPreferenceChange(String key) {
        if (key.equals("SELECTED_LOCALE")) {
            localePreference.setSummary(localePreference.getEntry());
            App.applyLocale(getActivity());
            // Posting lets the change callback finish before the activity is finished and
            // relaunched.
            new Handler().post(this::restartActivity);
        }
    }

    public final void showTranslatorsDialog() {
        final String[] translators = getActivity().getResources().getStringArray(R.array.TranslatorsList);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.translators);
        alertDialogBuilder.setCancelable(true);
        // onTranslatorsDialogClick has no body, so the button only closes the dialog through
        // AlertDialog's default behaviour.
        alertDialogBuilder.setPositiveButton(R.string.audio_cutter_close, (dialog, which) -> {
            onTranslatorsDialogClick(dialog, which);
        });
        // With a null listener, the translator names are shown only as a list, with no action per
        // item.
        alertDialogBuilder.setItems(translators, null);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Update a listPreference values and entries
     *
     * @param t            the preference to update
     * @param currentValue the value to select
     * @param entries      all entries
     * @param entryValues  all entryValues-Values associated with entries
     */
    public void updateListPreference(ListPreference t, String currentValue, CharSequence[] entries, CharSequence[] entryValues) {
        // Entries and values are set before the value because getEntry looks the value up in the
        // new entryValues; a value not found there makes getEntry return null for the summary.
        t.setEntries(entries);
        t.setEntryValues(entryValues);
        t.setValue(currentValue);
        t.setSummary(t.getEntry());
    }


    public final void loadLocaleOptions() {
        // The arrays are copied into ArrayLists because Arrays.asList gives fixed-size lists that
        // cannot shrink.
        List<CharSequence> supportedEntries = new ArrayList<>(Arrays.asList(localePreference.getEntries()));
        List<CharSequence> supportedEntryValues = new ArrayList<>(Arrays.asList(localePreference.getEntryValues()));

        String[] seenEntryValuesArray = getResources().getStringArray(R.array.supported_languages);
        HashSet<String> seenEntryValueHash = new HashSet<>(Arrays.asList(seenEntryValuesArray));

        //Remove unsupported languages from default list
        for (int i = supportedEntries.size() - 1; i > -1; i--) {
            // The loop walks backwards so that removing index i does not shift items still to be
            // visited. For values [en, xx, de] with en and de supported, i=2 keeps de, i=1 removes
            // xx, and i=0 keeps en. Entries and values are removed together so they stay aligned.
            if (!seenEntryValueHash.contains(supportedEntryValues.get(i))) {
                supportedEntries.remove(i);
                supportedEntryValues.remove(i);
            }
        }

        CharSequence[] entries = {};
        CharSequence[] entryValues = {};
        // The empty arrays only fix the element type; toArray returns new arrays sized to the
        // lists.
        entries = supportedEntries.toArray(entries);
        entryValues = supportedEntryValues.toArray(entryValues);
        String selectedEntry = AppSettings.getInstance().getString(SettingKey.SELECTED_LOCALE, "");
        updateListPreference(localePreference, selectedEntry, entries, entryValues);
    }


    public final void sendTranslationEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the recipient,
        // subject and body go in as extras.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"translations@recorder.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "ASR Translation");
        intent.putExtra(Intent.EXTRA_TEXT, "I would like to translate ASR to: ");
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public static void onTranslatorsDialogClick(DialogInterface dialog, int which) {
    }

}
