package vpn.free.tigervpns.config;

import go.Seq;

public abstract class Config {
    static {
        // The Go runtime has to be loaded before _init binds this package's native functions.
        Seq.touch();
        _init();
    }

    private Config() {
    }

    // touch is called from other bound packages to initialize this package
    public static void touch() {
    }

    private static native void _init();

    public static native String decrypt(String value) throws Exception;

    public static native String get(String key) throws Exception;

    public static native String getAndSave(String key) throws Exception;

    public static native Config_ local() throws Exception;
}
