// Stand-in for the device that launches the app: starts MainActivity through Host on Robolectric,
// draws the screen into target/screen.png and prints what it shows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import vpn.free.tigervpns.R;

/**
 * Uses native graphics mode so that drawing the decor view yields real pixels, and only saves and
 * reports the screen once Host.runUntil sees the VPN switch visible.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        View screen = host.main.get().getWindow().getDecorView();
        host.runUntil(() -> screen.findViewById(R.id.vpnSwitch).getVisibility() == View.VISIBLE);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageButton flag = screen.findViewById(R.id.flagButton);
        int flagId = shadowOf(flag.getDrawable()).getCreatedFromResId();
        System.out.println("target/screen.png: flag " + host.app.getResources().getResourceEntryName(flagId)
                + ", VPN switch " + (screen.findViewById(R.id.vpnSwitch).isShown() ? "shown" : "hidden"));
    }
}
