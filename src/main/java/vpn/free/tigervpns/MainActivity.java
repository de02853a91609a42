/*
 * The activity links the screen to VpnService. onStart binds the service, and once the binder
 * arrives the connection installs a service callback that forwards connects and disconnects to the
 * updater, then reports readiness with onEnableVpn. prepareVpn either shows the system consent
 * screen or skips straight to onActivityResult, so one branch there decides between starting the
 * service and reporting a stop. Every callback calls vpnStateUpdater without a null check, so
 * setVpnStateUpdater must run before the service binds or a permission result arrives.
 */
package vpn.free.tigervpns;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Binds VpnService while started and hands its state callbacks on to the VpnStateUpdater, which
 * VpnFragment sets when it attaches.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code that lets onActivityResult tell the VPN consent result apart from any other
     * result.
     */
    private static final int VPN_REQUEST = 1;
    private VpnStateUpdater vpnStateUpdater;

    public interface VpnStateUpdater {
        void onVpnStart();
        void onVpnStop();
        void onEnableVpn();
    }

    /**
     * Kept in a field because unbindService must receive the same ServiceConnection object that
     * bindService was given.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.v(TAG, "onServiceConnected");
            ((VpnService.LocalBinder) binder).getService().setCallback(new VpnService.Callback() {
                @Override
                public void onVpnConnected() {
                    vpnStateUpdater.onVpnStart();
                }

                @Override
                public void onVpnDisconnected() {
                    vpnStateUpdater.onVpnStop();
                }
            });
            // Called only after the callback is installed, so any connect or disconnect that
            // follows readiness reaches the updater.
            vpnStateUpdater.onEnableVpn();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until the
        // unbindService in onStop, which pairs with this call.
        bindService(new Intent(this, VpnService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(connection);
        super.onStop();
    }

    public void setVpnStateUpdater(VpnStateUpdater vpnStateUpdater) {
        this.vpnStateUpdater = vpnStateUpdater;
    }

    public void setBannerView(AdView bannerView) {
        bannerView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Asks for the VPN permission first if the user has not granted it yet.
     */
    public void prepareVpn() {
        // Android returns null here when the user has already granted the VPN permission,
        // otherwise an Intent for the consent screen.
        Intent intent = android.net.VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST);
        } else {
            // Feeding RESULT_OK straight in keeps one code path for both cases; data may be null
            // because it is never read.
            onActivityResult(VPN_REQUEST, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult: " + resultCode);
        if (requestCode == VPN_REQUEST) {
            if (resultCode == RESULT_OK) {
                VpnService.start(this);
            } else {
                // A refused or cancelled consent reports a stop, which turns the switch back off
                // (see VpnTest.refusedPermissionTurnsSwitchOff).
                vpnStateUpdater.onVpnStop();
            }
        }
    }

    public void stopVpn() {
        VpnService.stop(this);
    }
}
