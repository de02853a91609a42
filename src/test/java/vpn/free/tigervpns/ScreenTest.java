/*
 * Robolectric tests of the main and settings screens. Each test builds a Host, which binds the
 * service and launches MainActivity, then reads the flag as the resource id its drawable was
 * created from. The settings screen is reached by tapping the flag and building the activity from
 * the Intent the tap recorded. Picks are checked in the default SharedPreferences, the store the
 * app reads "country" and "protocol" from.
 */
package vpn.free.tigervpns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static int flag(MainActivity main) {
        // For example, after "country" is saved as "fr" this gives R.drawable.fr.
        return shadowOf(((ImageButton) main.findViewById(R.id.flagButton)).getDrawable()).getCreatedFromResId();
    }

    // Taps the flag and starts the settings screen that the tap asks for.
    private static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.flagButton).performClick();
        // Robolectric only records started activities, so the recorded Intent is built into a
        // SettingsActivity here; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Preference find(SettingsActivity settings, String key) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference(key);
    }

    @Test
    public void mainScreenShowsSavedFlagThenSwitchOnceServiceBinds() throws Exception {
        // commit writes synchronously, and it comes before Host so MainActivity already sees "fr"
        // when it is created.
        prefs.edit().putString("country", "fr").commit();
        Host host = new Host();
        MainActivity main = host.main.get();
        assertEquals(R.drawable.fr, flag(main));
        // The switch becomes visible only after the asynchronous bind, so the test waits for it.
        // The banner counts as loading because the ad stub never serves an ad.
        host.runUntil(() -> main.findViewById(R.id.vpnSwitch).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        assertTrue(((AdView) main.findViewById(R.id.bannerView)).isLoading());
    }

    @Test
    public void countryPickIsSavedClosesSettingsAndShowsItsFlag() throws Exception {
        Host host = new Host();
        MainActivity main = host.main.get();
        // With no country saved, the flag defaults to us.
        assertEquals(R.drawable.us, flag(main));
        SettingsActivity settings = openSettings(main);
        find(settings, "uk").performClick();
        // Runs the work the click posted to the main looper, which saves the pick and finishes the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("uk", prefs.getString("country", null));
        assertTrue(settings.isFinishing());
        // The flag updates only after MainActivity passes through pause and resume again.
        host.main.pause().resume();
        assertEquals(R.drawable.uk, flag(main));
    }

    @Test
    public void protocolPickIsSavedAndClosesSettings() throws Exception {
        SettingsActivity settings = openSettings(new Host().main.get());
        ListPreference protocol = (ListPreference) find(settings, "protocol");
        // as the list's dialog does on a pick
        assertTrue(protocol.callChangeListener("TCP"));
        protocol.setValue("TCP");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TCP", prefs.getString("protocol", null));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void upArrowGoesBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // android.R.id.home is the id of the up arrow in the action bar.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
