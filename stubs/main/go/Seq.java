// Stand-in for the gomobile runtime (go.Seq), which the Go bindings in vpn.free.tigervpns.config
// call. It loads no native library: the Go side is played by Robolectric shadows in stubs/test.
package go;

public class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }
}
