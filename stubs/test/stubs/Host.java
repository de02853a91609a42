// Stand-in for the part of Android's service handling that Robolectric leaves to its caller, for
// the launcher and the tests alike: creates VpnService and hands its binder to bindService,
// launches MainActivity, and hands the Intents that startService records to onStartCommand.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import vpn.free.tigervpns.MainActivity;
import vpn.free.tigervpns.VpnService;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final VpnService service = Robolectric.buildService(VpnService.class).create().get();
    public final ActivityController<MainActivity> main;

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnService.class), service.onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the app until done holds, for ten seconds at most: delivers the recorded start Intents
     * (bound ones carry no action) and runs what the service's threads post to the main looper.
     */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getAction() != null) {
                    service.onStartCommand(intent, 0, 0);
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
