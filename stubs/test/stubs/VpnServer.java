// Stand-in for the VPN servers: listens, UDP and TCP, on every address and port that the config
// data file names, and answers each client's hello (see ShadowHideme) with a virtual IP of its own
// and the two DNS servers of its settings. stop() ends every session.
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnServer {
    private static final String DNS = "10.8.0.1,10.8.0.53";
    public final List<String> virtualIPs = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final Map<SocketAddress, DatagramChannel> udpClients = new ConcurrentHashMap<>();

    private interface Step {
        void run() throws IOException;
    }

    public VpnServer start() throws IOException {
        Properties data = ShadowGoConfig.data();
        for (String key : data.stringPropertyNames()) {
            if (!key.startsWith("servers_")) {
                continue;
            }
            for (String ip : data.getProperty(key).split(",")) {
                for (String port : data.getProperty("udp_ports").split(",")) {
                    DatagramChannel udp = DatagramChannel.open().bind(new InetSocketAddress(ip, Integer.parseInt(port)));
                    serve(udp, () -> {
                        ByteBuffer hello = ByteBuffer.allocate(256);
                        SocketAddress client = udp.receive(hello);
                        if (isHello(hello)) {
                            udpClients.put(client, udp);
                            udp.send(answer(), client);
                        }
                    });
                }
                for (String port : data.getProperty("tcp_ports").split(",")) {
                    ServerSocketChannel tcp = ServerSocketChannel.open().bind(new InetSocketAddress(ip, Integer.parseInt(port)));
                    serve(tcp, () -> {
                        SocketChannel client = tcp.accept();
                        open.add(client);
                        ByteBuffer hello = ByteBuffer.allocate(256);
                        client.read(hello);
                        if (isHello(hello)) {
                            client.write(answer());
                        }
                    });
                }
            }
        }
        return this;
    }

    private static boolean isHello(ByteBuffer message) {
        return new String(message.array(), 0, message.position(), StandardCharsets.US_ASCII).equals("hello\n");
    }

    private synchronized ByteBuffer answer() {
        String virtualIP = "10.8.0." + (virtualIPs.size() + 2);
        virtualIPs.add(virtualIP);
        return ByteBuffer.wrap((virtualIP + "," + DNS + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    // Runs step on its own thread until stop() closes the channel.
    private void serve(Closeable channel, Step step) {
        open.add(channel);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    step.run();
                }
            } catch (IOException e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        for (Map.Entry<SocketAddress, DatagramChannel> client : udpClients.entrySet()) {
            client.getValue().send(ByteBuffer.allocate(0), client.getKey());
        }
        for (Closeable channel : open) {
            channel.close();
        }
    }
}
