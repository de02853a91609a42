// Stand-in for the native library hideme that vpn.free.tigervpns.VpnService loads: a Robolectric
// shadow whose connect, getParams_2 and start speak VpnServer's protocol over real sockets. A
// client sends "hello"; the server answers "virtualIP,dns1,dns2" on one line, and ends a UDP
// session with an empty datagram.
package stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import vpn.free.tigervpns.VpnService;

@Implements(value = VpnService.class, isInAndroidSdk = false)
public class ShadowHideme extends ShadowVpnDevice {
    private static final String TAG = "hideme";
    private static final AtomicInteger sockets = new AtomicInteger();
    private ByteChannel channel;
    private String params;

    /** Returns a positive number for the socket of the first server that answers, else -1. */
    @Implementation
    protected int connect(String protocol, String[] ips, int[] udp, int[] tcp) {
        boolean isTcp = protocol.equals("tcp");
        for (String ip : ips) {
            for (int port : isTcp ? tcp : udp) {
                InetSocketAddress server = new InetSocketAddress(ip, port);
                try {
                    ByteChannel channel = isTcp ? SocketChannel.open(server) : DatagramChannel.open().connect(server);
                    String answer = hello(channel);
                    if (answer != null) {
                        this.channel = channel;
                        params = ip + "," + answer;
                        return sockets.incrementAndGet();
                    }
                    channel.close();
                } catch (IOException e) {
                    Log.v(TAG, "no answer from " + server + ": " + e);
                }
            }
        }
        return -1;
    }

    // An answer that takes over two seconds counts as none: closing the channel ends the read.
    private static String hello(ByteChannel channel) throws IOException {
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    channel.close();
                } catch (IOException e) {
                }
            }
        }, 2000);
        try {
            channel.write(ByteBuffer.wrap("hello\n".getBytes(StandardCharsets.US_ASCII)));
            ByteBuffer answer = ByteBuffer.allocate(256);
            while (answer.position() == 0 || answer.get(answer.position() - 1) != '\n') {
                if (channel.read(answer) < 0) {
                    return null;
                }
            }
            return new String(answer.array(), 0, answer.position() - 1, StandardCharsets.US_ASCII);
        } finally {
            timer.cancel();
        }
    }

    /** server,virtualIP,dns1,dns2 */
    @Implementation
    protected String getParams_2() {
        return params;
    }

    /**
     * Blocks while the tunnel is up: until the calling thread is interrupted, which closes the
     * channel, or the server ends the session.
     */
    @Implementation
    protected void start(int fd) {
        ByteBuffer packet = ByteBuffer.allocate(65536);
        try {
            while (channel.read(packet.clear()) > 0) {
            }
            channel.close();
        } catch (IOException e) {
            Log.v(TAG, "tunnel closed: " + e);
        }
    }
}
