/*
 * End-to-end tests of connecting over real local sockets. VpnServer listens on the addresses and
 * ports from the config data, ShadowHideme plays the native client, and Host delivers service
 * start Intents and runs main-looper work until a condition holds. Each test first waits for the
 * switch to show, which means the service has bound. State is read back from the ongoing
 * notification, the switch and the latest toast.
 */
package vpn.free.tigervpns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.Host;
import stubs.VpnServer;
import vpn.free.tigervpns.config.Config_;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final VpnServer server = new VpnServer();
    private Host host;
    private MainActivity main;
    private Switch vpnSwitch;

    @Before
    public void launch() throws Exception {
        host = new Host();
        main = host.main.get();
        vpnSwitch = main.findViewById(R.id.vpnSwitch);
        host.runUntil(vpnSwitch::isShown);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private Notification notification() {
        // null while no notification is posted under VpnService.ONGOING_NOTIFICATION_ID.
        return shadowOf(main.getSystemService(NotificationManager.class)).getNotification(VpnService.ONGOING_NOTIFICATION_ID);
    }

    // Turns the switch on and grants the VPN permission that it asks for.
    private void switchOn() {
        vpnSwitch.setChecked(true);
        // Turning the switch on makes MainActivity record the consent Intent; feeding RESULT_OK
        // back for it grants the permission.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
    }

    private void connect() throws Exception {
        server.start();
        switchOn();
        // The notification appears only once a connection is up, so it serves as the connected
        // signal.
        host.runUntil(() -> notification() != null);
    }

    @Test
    public void connectShowsNotificationThatOpensMainScreen() throws Exception {
        connect();
        Notification notification = notification();
        // The first client to say hello gets "10.8.0." plus (0 + 2), so 10.8.0.2.
        assertEquals("Virtual IP: " + server.virtualIPs.get(0), shadowOf(notification).getContentTitle());
        // UDP is used when no protocol is saved.
        assertEquals("Protocol: UDP", shadowOf(notification).getContentText());
        assertEquals(0xFF1F3A93, notification.getLargeIcon().getBitmap().getPixel(0, 0));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(vpnSwitch.isChecked());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void switchOffDisconnects() throws Exception {
        connect();
        vpnSwitch.setChecked(false);
        host.runUntil(() -> notification() == null);
        // Checks that the service left the foreground, not only that the notification is gone.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void serverGoingAwayOverTcpDisconnects() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("protocol", "TCP").commit();
        connect();
        assertEquals("Protocol: TCP", shadowOf(notification()).getContentText());
        // Closing the server's TCP connection makes the tunnel read in ShadowHideme.start hit end
        // of stream, so the tunnel ends without the switch being touched.
        server.stop();
        host.runUntil(() -> notification() == null);
        // A disconnect that the server causes also turns the switch off.
        assertFalse(vpnSwitch.isChecked());
    }

    private void assertSwitchOnFails() throws Exception {
        switchOn();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not connect to the VPN", ShadowToast.getTextOfLatestToast());
        assertFalse(vpnSwitch.isChecked());
        assertNull(notification());
    }

    @Test
    public void noAnswerFails() throws Exception {
        // No server is started here, so no address and port answers the hello and connect returns
        // -1.
        assertSwitchOnFails();
    }

    @Test
    public void noServersAndNoPortTablesFail() throws Exception {
        // An empty properties file: every lookup throws in ShadowGoConfig, so Config gives an
        // empty server list and null port tables.
        System.setProperty("tigervpns.config", "/dev/null");
        try {
            assertSwitchOnFails();
        } finally {
            // Cleared in finally so the following tests read the default config file again.
            System.clearProperty("tigervpns.config");
        }
    }

    @Test
    public void refusedPermissionTurnsSwitchOff() {
        vpnSwitch.setChecked(true);
        // RESULT_CANCELED goes to onVpnStop in MainActivity, which turns the switch off.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(vpnSwitch.isChecked());
    }

    @Test
    public void statusReportsStateAgain() throws Exception {
        AtomicInteger reports = new AtomicInteger();
        // Replaces the callback MainActivity installed, so reports counts only disconnected
        // reports sent to this test.
        host.service.setCallback(new VpnService.Callback() {
            @Override
            public void onVpnConnected() {
            }

            @Override
            public void onVpnDisconnected() {
                reports.incrementAndGet();
            }
        });
        VpnService.status(main);
        // Passes once two disconnected reports have arrived; Host fails the test after ten seconds
        // otherwise.
        host.runUntil(() -> reports.get() == 2);
    }

    @Test
    public void goConfigBinding() throws Exception {
        // getAndSave reads the value from the config data file and stores it, so later get calls
        // return it from the saved map.
        assertEquals("127.0.0.4", vpn.free.tigervpns.config.Config.getAndSave("servers_uk"));
        Config_ one = vpn.free.tigervpns.config.Config.local();
        Config_ other = vpn.free.tigervpns.config.Config.local();
        one.setHTTPSProxy("127.0.0.1:8443");
        // Config_ equality and hash follow the HTTPS proxy value: two new objects differ once only
        // one has it set, and match when both hold the same string.
        assertNotEquals(one, other);
        other.setHTTPSProxy("127.0.0.1:8443");
        assertEquals(one, other);
        assertEquals(one.hashCode(), other.hashCode());
        // The shadowed decrypt always throws, whatever the input.
        assertThrows(Exception.class, () -> vpn.free.tigervpns.config.Config.decrypt("x"));
    }
}
