package vpn.free.tigervpns;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Server addresses and port tables, read from the Go config as comma-separated values.
 */
public class Config {
    private static final String TAG = "Config";

    public static List<String> serversInCountry(String country) {
        String servers = get("servers_" + country);
        if (servers == null || servers.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(servers.split(","));
    }

    public static int[] udpPorts() {
        return ports("udp_ports");
    }

    public static int[] tcpPorts() {
        return ports("tcp_ports");
    }

    // null when the table is missing or holds a value that is no port number
    private static int[] ports(String key) {
        String ports = get(key);
        if (ports == null) {
            return null;
        }
        try {
            return Arrays.stream(ports.split(",")).mapToInt(Integer::parseInt).toArray();
        } catch (NumberFormatException e) {
            Log.v(TAG, "no port table " + key + ": " + e.getMessage());
            return null;
        }
    }

    private static String get(String key) {
        try {
            return vpn.free.tigervpns.config.Config.get(key);
        } catch (Exception e) {
            Log.v(TAG, "get " + key + ": " + e.getMessage());
            return null;
        }
    }
}
