/*
 * Main screen with a VPN on/off switch, a flag button for the chosen country and a banner ad slot.
 * On attach it registers itself with MainActivity as the VpnStateUpdater. The switch asks
 * MainActivity to prepare or stop the VPN, and MainActivity reports back through onVpnStart,
 * onVpnStop and onEnableVpn, which swap between the switch and the progress spinner. Tapping the
 * flag opens SettingsActivity, and the flag is redrawn from the stored country on every resume.
 */
package vpn.free.tigervpns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

public class VpnFragment extends Fragment implements MainActivity.VpnStateUpdater {
    private static final String TAG = "VpnFragment";
    private Switch vpnSwitch;
    private ImageButton flagButton;
    private ProgressBar progressBar;
    private AdView bannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vpn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        flagButton = view.findViewById(R.id.flagButton);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
        vpnSwitch = view.findViewById(R.id.vpnSwitch);
        vpnSwitch.setOnCheckedChangeListener(switchCheckedListener);
        // The switch stays hidden and the spinner shown until onEnableVpn or onVpnStart reveals
        // the switch, so it cannot be toggled before one of those callbacks arrives.
        vpnSwitch.setVisibility(View.INVISIBLE);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        bannerView = view.findViewById(R.id.bannerView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is MainActivity, because the cast below throws for any other context;
        // it registers this fragment to receive the VPN state callbacks.
        Log.v(TAG, "onAttach: " + context.getClass().getName());
        ((MainActivity) context).setVpnStateUpdater(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setFlagImage();
    }

    @Override
    public void onStart() {
        // bannerView was found in onViewCreated, which runs before onStart, so MainActivity
        // receives the view each time the fragment starts.
        super.onStart();
        ((MainActivity)getActivity()).setBannerView(bannerView);
    }

    private void setFlagImage() {
        Map<String, Drawable> images = new HashMap<>();
        Resources resources = getResources();
        images.put("us", resources.getDrawable(R.drawable.us, null));
        images.put("uk", resources.getDrawable(R.drawable.uk, null));
        images.put("au", resources.getDrawable(R.drawable.au, null));
        images.put("ca", resources.getDrawable(R.drawable.ca, null));
        images.put("fr", resources.getDrawable(R.drawable.fr, null));
        images.put("de", resources.getDrawable(R.drawable.de, null));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to "us" when no country has been chosen; a stored code missing from the map
        // yields null, which clears the button's image.
        String country = sp.getString(getString(R.string.country_key), "us");
        flagButton.setImageDrawable(images.get(country));
    }

    /**
     * Fires on user taps and also on any setChecked call that changes the state, such as those in
     * onVpnStart and onVpnStop.
     */
    private CompoundButton.OnCheckedChangeListener switchCheckedListener = (button, isChecked)-> {
        MainActivity activity = (MainActivity) getActivity();
        Log.v(TAG, "switchCheckedListener");
        if (isChecked) {
            activity.prepareVpn();
            progressBar.setVisibility(View.VISIBLE);
        } else {
            activity.stopVpn();
        }
    };

    @Override
    public void onVpnStart() {
        Log.v(TAG, "onVpnStart");
        progressBar.setVisibility(View.INVISIBLE);
        vpnSwitch.setVisibility(View.VISIBLE);
        vpnSwitch.setChecked(true);
    }

    @Override
    public void onVpnStop() {
        Log.v(TAG, "onVpnStop");
        vpnSwitch.setChecked(false);
        // While the switch is still hidden the spinner stays up, so a stop reported during startup
        // does not leave the screen with neither control visible.
        if (vpnSwitch.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onEnableVpn() {
        vpnSwitch.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }
}
