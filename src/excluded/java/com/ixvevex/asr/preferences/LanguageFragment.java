/*
 * Builds the language settings screen. The locale list is cut down to the values allowed by a
 * resource array and preset to the stored choice, and two entries open either a translator list
 * dialog or an email draft. Picking a locale updates the summary, applies the locale through
 * App.applyLocale, and then recreates the hosting activity so the new locale takes effect.
 */
package com.ixvevex.asr.preferences;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.BasePreferenceFragment;

public class LanguageFragment extends BasePreferenceFragment {

    private Preference translatePreference;
    private Preference translatorsPreference;
    private ListPreference localePreference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_language);
        getActivity().setTitle(R.string.settings_language_category_title);
        localePreference = (ListPreference) findPreference("SELECTED_LOCALE");
        translatorsPreference = findPreference("TRANSLATORS");
        translatorsPreference.setOnPreferenceClickListener(this);
        translatePreference = findPreference("TRANSLATE_PREF");
        translatePreference.setOnPreferenceClickListener(this);
        // loadLocaleEntries reads localePreference, so it must run after the findPreference call
        // above.
        loadLocaleEntries();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == translatePreference) {
            sendTranslationEmail();
        }
        if (preference == translatorsPreference) {
            showTranslatorsDialog();
        }
        return true;
    }

    @Override
    public void onSettingChanged(String key) {
        if (key.equals("SELECTED_LOCALE")) {
            localePreference.setSummary(localePreference.getEntry());
            App.applyLocale(getActivity());
            // The restart is posted rather than run inline, so the activity is finished only after
            // this settings callback has returned.
            new Handler().post(this::restartActivity);
        }
    }

    private void restartActivity() {
        // The activity's own launch intent is reused so the restarted activity keeps its extras.
        // NO_ANIMATION together with overridePendingTransition(0, 0) around finish and before
        // start suppresses the transitions.
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void showTranslatorsDialog() {
        String[] items = getActivity().getResources().getStringArray(R.array.translators_list);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.settings_translators_title);
        dialog.setCancelable(true);
        // The OK handler is empty; the dialog closes through the default button behavior.
        dialog.setPositiveButton(R.string.ok, (dialog1, which) -> ignoreDialogClick(dialog1, which));
        // Items are passed with no listener, so the names are shown for reading only.
        dialog.setItems(items, null);
        dialog.create().show();
    }

    private static void ignoreDialogClick(DialogInterface ignored, int ignored1) {
    }

    private void sendTranslationEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        // A bare mailto: URI together with ACTION_SENDTO limits the chooser to apps that handle
        // email.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"asr@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "ASR Translation");
        intent.putExtra(Intent.EXTRA_TEXT, "I would like to translate ASR to: ");

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.translate_preference_dialog_sendmail_title)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.toast_error_no_browser_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadLocaleEntries() {
        final List<CharSequence> entries = new ArrayList<>(Arrays.asList(localePreference.getEntries()));
        final List<CharSequence> entryValues = new ArrayList<>(Arrays.asList(localePreference.getEntryValues()));

        final String[] localeAllowed = getResources().getStringArray(R.array.locale_allowed);

        final HashSet<String> localeAllowedHashSet = new HashSet<>(Arrays.asList(localeAllowed));


        // Walks backwards so that removing index i does not shift entries still to be checked.
        // Both lists lose the same index, so labels and values stay aligned. Example: values [en,
        // xx, de] with allowed {en, de} gives i=2 keep, i=1 remove, i=0 keep, leaving [en, de].
        for (int i = entries.size() - 1; i > -1; i--) {
            if (!localeAllowedHashSet.contains(entryValues.get(i))) {
                entries.remove(i);
                entryValues.remove(i);
            }
        }


        // The zero-length array only supplies the element type; toArray allocates a right-sized
        // array whenever a list is non-empty.
        final CharSequence[] entriesCharSequence = new CharSequence[0];
        final String selectedLocale = AppPreferences.getInstance().getString(AppPreferences.Key.SELECTED_LOCALE, "");


        setupLocalePreference(localePreference, selectedLocale, entries.toArray(entriesCharSequence), entryValues.toArray(entriesCharSequence));
    }


    protected void setupLocalePreference(final ListPreference lp, final String recSelectedLocale, final CharSequence[] entries, final CharSequence[] entryValues) {
        lp.setEntries(entries);
        lp.setEntryValues(entryValues);
        // setValue selects the stored locale. getEntry returns null when that value is not among
        // the filtered entries, and the summary is then left blank.
        lp.setValue(recSelectedLocale);
        lp.setSummary(lp.getEntry());
    }


}
