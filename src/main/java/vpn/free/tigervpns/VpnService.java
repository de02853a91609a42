/*
 * An Android VpnService that opens a tunnel through native code and keeps it running as a
 * foreground service. The static start, stop and status methods send intents, and onStartCommand
 * hands each intent's action to a new VpnThread. Start connects on that background thread, then
 * posts startTun to the main-thread handler, which builds the tunnel interface and launches an IO
 * VpnThread that calls native start on the tunnel descriptor. State changes and callbacks are
 * posted to the main looper. A bound client gets onVpnConnected or onVpnDisconnected through
 * setCallback, which immediately reports the current state.
 */
package vpn.free.tigervpns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VpnService extends android.net.VpnService {
    public final static String TAG = "jjqqkk";
    public final static String Start = "Start";
    public final static String Stop = "Stop";
    public final static String IO = "IO";
    public final static String Status = "Status";
    static {
        // The native methods declared below are resolved from this library when the class loads.
        System.loadLibrary("hideme");
    }
    static final int ONGOING_NOTIFICATION_ID = 1;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor tunfd;
    private Thread iothread;
    private String mCountry, mProtocol, mVirtualIP;
    private Callback callback;
    private boolean mConnected = false;
    /**
     * Keeps connect attempts from running in parallel; VpnThread sets it with compareAndSet, and
     * it is cleared only by fail or by a successful startTun.
     */
    private final AtomicBoolean mConnecting = new AtomicBoolean(false);
    private final IBinder binder = new LocalBinder();
    public interface Callback {
        public void onVpnConnected();
        public void onVpnDisconnected();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, VpnService.class);
        intent.setAction(Start);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, VpnService.class);
        intent.setAction(Stop);
        context.startService(intent);
    }

    public static void status(Context context) {
        Intent intent = new Intent(context, VpnService.class);
        intent.setAction(Status);
        context.startService(intent);
    }

    private void startTun(int sockfd) {
        // protect keeps traffic on the server socket outside the tunnel being built, since the
        // catch-all routes below would otherwise send that socket's traffic back into the VPN.
        if (!protect(sockfd)) {
            fail();
        } else {
            // Native params: server address, virtual IP, two DNS servers
            String params = getParams_2();
            // The string must hold at least four comma-separated fields, because indexes 0 to 3
            // are read below.
            String[] paramarr = params.split(",");
            mVirtualIP = paramarr[1];
            Builder builder = new Builder();
            builder.addAddress(paramarr[1], 32);
            builder.addDnsServer(paramarr[2]);
            builder.addDnsServer(paramarr[3]);
            builder.addRoute(paramarr[0], 32);
            builder.addRoute("0.0.0.0", 1);
            builder.addRoute("0.0.0.0", 0);
            builder.setSession(getString(R.string.app_name));
            // establish returns null when the app lacks VPN permission or that permission was
            // revoked, and that case ends in fail.
            tunfd = builder.establish();
            if (tunfd == null) {
                fail();
            } else {
                // The I/O thread starts only after establish succeeds. It is stored in iothread
                // here, before a Stop can reach disconnect, so disconnect can interrupt it.
                iothread = new VpnThread(IO);
                iothread.start();
                // Building the notification reads mCountry, mVirtualIP and mProtocol, all of which
                // were set earlier in this connect attempt.
                showForegroundNotification();
                setConnected(true);
                mConnecting.set(false);
            }
        }
    }

    public native int connect(String protocol, String[] ips, int[] udp, int[] tcp);
    public native void start(int fd);
    public native void getStats();
    public native String getParams_2();

    class VpnThread extends Thread {
        private String action;
        public VpnThread(String action) {
            this.action = action;
        }

        public void run() {
            if (action.equals(Status)) {
                checkStatus("");
            } else if (action.equals(Start)) {
                // A repeated Start while connected only re-reports the state and opens no second
                // socket. One while an earlier Start is still connecting is dropped, as that
                // attempt reports its own result.
                if (!mConnected) {
                    if (mConnecting.compareAndSet(false, true)) {
                        connect();
                    }
                } else {
                    handler.post(()->{
                        setConnected(true);
                    });
                }
            } else if (action.equals(IO)) {
                // startIo returns only when the native start call does; disconnect is then posted
                // so that the state falls back to disconnected.
                startIo();
                Log.v(TAG, "I/O loop ended");
                handler.post(()->{
                    disconnect();
                });
            } else if (action.equals(Stop)) {
                kill();
            }
        }

        private void connect() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VpnService.this);
            mCountry = sp.getString(getString(R.string.country_key), "us");
            // The protocol defaults to UDP and is lowercased, so a stored "TCP" reaches native
            // connect as "tcp".
            mProtocol = sp.getString(getString(R.string.protocol_key), "UDP").toLowerCase();
            List<String> list = Config.serversInCountry(mCountry);
            String[] ips = new String[list.size()];
            list.toArray(ips);
            int[] ports_udp = Config.udpPorts();
            int[] ports_tcp = Config.tcpPorts();
            // With no server for the country or no port list, no native call is made, and fail
            // clears mConnecting so a later Start can retry.
            if (list.size() == 0 || ports_udp == null || ports_tcp == null) {
                handler.post(()-> {
                    fail();
                });
                return;
            }
            int sockfd = VpnService.this.connect(mProtocol, ips, ports_udp, ports_tcp);
            Log.v(TAG, "connect sockfd: " + sockfd);
            // Only a positive descriptor counts as success; zero and negative returns go to fail.
            if (sockfd > 0) {
                handler.post(()-> {
                    startTun(sockfd);
                });
            } else {
                handler.post(()-> {
                    fail();
                });
            }
        }

        private void startIo() {
            VpnService.this.start(tunfd.getFd());
        }

        private void checkStatus(String host) {
            // Re-reports the current state on the main thread without touching the connection.
            handler.post(()->{
                setConnected(mConnected);
            });
        }

        private void kill() {
            handler.post(()->{
                disconnect();
            });
        }
    }

    private void setConnected(boolean connected) {
        mConnected = connected;
        // Any exception from the callback is caught, including the NullPointerException thrown
        // when no callback has been set, and mConnected is updated before the try in every case.
        try {
            if (mConnected) {
                callback.onVpnConnected();
            } else {
                callback.onVpnDisconnected();
            }
        } catch (Exception e) {}
    }

    private void fail() {
        mConnecting.set(false);
        setConnected(false);
        // Every caller reaches this on the main thread through the handler, which the Toast needs.
        Toast.makeText(this, getString(R.string.vpn_fail), Toast.LENGTH_SHORT).show();
    }

    private void disconnect() {
        Log.v(TAG, "disconnect");
        try {
            // Closing tunfd and interrupting iothread happen only once a tunnel has been
            // established; the foreground state, the notification and the connected flag are reset
            // either way. If close throws, the remaining steps are skipped and the exception is
            // only logged.
            if (tunfd != null) {
                tunfd.close();
                iothread.interrupt();
            }
            stopForeground(true);
            cancelNotification();
            setConnected(false);
        } catch (IOException e) {
            Log.v(TAG, "disconnect VPN exception: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.v(TAG, "onStartCommand: " + intent.getAction());
            // The channel is created before any thread runs, so it exists by the time
            // showForegroundNotification posts to it; creating an existing channel again does not
            // duplicate it.
            createNotificationChannel();
            new VpnThread(intent.getAction()).start();
            // Only a Start asks the system to restart the service after its process is killed. On
            // such a restart the intent is null, so the method returns START_NOT_STICKY without
            // starting a thread.
            if (intent.getAction().equals(Start)) {
                return START_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        disconnect();
        super.onDestroy();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        // Immediately tells the new callback the current state, so a client that binds late still
        // learns whether the tunnel is up.
        setConnected(mConnected);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        VpnService getService() {
            return VpnService.this;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);
        Resources resources = getResources();
        // Looks up the flag drawable whose name equals the country code, so "fr" gives
        // R.drawable.fr.
        int flag = resources.getIdentifier(mCountry, "drawable", getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(resources, flag);
        String vip = getString(R.string.notification_vip) + ": " + mVirtualIP;
        String protocol = getString(R.string.notification_protocol) + ": " + mProtocol.toUpperCase();
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(icon)
                .setContentTitle(vip)
                .setContentText(protocol)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.cancel(ONGOING_NOTIFICATION_ID);
    }
}
