// Stand-in for the native library of the Go binding vpn.free.tigervpns.config (Config and
// Config_): Robolectric shadows that read the remote config from a properties file, named by the
// system property tigervpns.config, stubs/config.properties by default.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import vpn.free.tigervpns.config.Config;
import vpn.free.tigervpns.config.Config_;

@Implements(value = Config.class, isInAndroidSdk = false)
public class ShadowGoConfig {
    private static final Map<String, String> saved = new ConcurrentHashMap<>();

    public static Properties data() throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("tigervpns.config", "stubs/config.properties"))) {
            data.load(in);
        }
        return data;
    }

    private static String fetch(String key) throws Exception {
        String value = data().getProperty(key);
        if (value == null) {
            throw new Exception("no config value for " + key);
        }
        return value;
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static String get(String key) throws Exception {
        String value = saved.get(key);
        return value != null ? value : fetch(key);
    }

    @Implementation
    protected static String getAndSave(String key) throws Exception {
        String value = fetch(key);
        saved.put(key, value);
        return value;
    }

    @Implementation
    protected static Config_ local() {
        return new Config_();
    }

    // Decodes nothing: the decoder is not part of this stand-in.
    @Implementation
    protected static String decrypt(String value) throws Exception {
        throw new Exception("decrypt is not available here");
    }

    /** The Go object behind a Config_ proxy. */
    @Implements(value = Config_.class, isInAndroidSdk = false)
    public static class Proxy {
        private static final AtomicInteger refnums = new AtomicInteger();
        private String httpsProxy;

        @Implementation
        protected static int __New() {
            return refnums.incrementAndGet();
        }

        @Implementation
        protected String getHTTPSProxy() {
            return httpsProxy;
        }

        @Implementation
        protected void setHTTPSProxy(String v) {
            httpsProxy = v;
        }
    }
}
