/*
 * Shows the settings screen from R.xml.settings and keeps the summary of the "key_list_set_res"
 * list preference equal to the label of its selected entry.
 */
package com.evmelio.photo.surgery;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import com.fitness.model.shaper.body.camera.R;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        ListPreference listPref = (ListPreference) findPreference("key_list_set_res");
        if (listPref != null) {
            // Shows the entry stored when the screen opens, before any change fires the listener.
            listPref.setSummary(listPref.getEntry());
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String stringValue = value.toString();

                    if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        int prefIndex = listPreference.findIndexOfValue(stringValue);
                        // findIndexOfValue gives -1 for a value not in the list, and then the
                        // summary is cleared.
                        preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                    }
                    // Returning true accepts the change, so the new value is saved.
                    return true;
                }
            });
        }
    }
}
