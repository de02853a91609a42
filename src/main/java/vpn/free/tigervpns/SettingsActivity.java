/*
 * Shows the app's preference screen and closes it as soon as the user picks a protocol or a
 * country, so the screen works as a one-shot picker. SettingsFragment loads the preferences from
 * XML. It writes the chosen country code under the country key in the default SharedPreferences
 * and lets the list preference store the protocol itself. VpnService reads both values when it
 * connects, and VpnFragment reads the country to draw its flag.
 */
package vpn.free.tigervpns;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.action_settings));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, acts like the back button and ends the
        // screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        ListPreference protocol;
        /**
         * Each code must be a preference key in root_preferences, since the result of
         * findPreference is used without a null check; VpnFragment keys its flag drawables by the
         * same codes.
         */
        String[] countries = new String[] {"us", "uk", "au", "ca", "fr", "de"};

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            protocol = findPreference(getString(R.string.protocol_key));
            protocol.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.v(TAG, preference.getKey() + ": " + newValue);
                    done();
                    // Returning true lets the ListPreference save newValue before the screen
                    // closes.
                    return true;
                }
            });
            for (String country : countries) {
                findPreference(country).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Log.v(TAG, preference.getKey());
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(getString(R.string.country_key), preference.getKey());
                        // commit writes synchronously, so the chosen code is stored before finish
                        // runs and VpnFragment's onResume reads it when its screen returns.
                        editor.commit();
                        done();
                        return true;
                    }
                });
            }
        }

        private void done() {
            getActivity().runOnUiThread(()-> {
                getActivity().finish();
            });
        }
    }
}
