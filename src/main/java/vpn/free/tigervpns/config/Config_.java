/*
 * Wraps a native config object, known by an integer reference number, as a Java proxy whose one
 * HTTPS proxy field is read and written through native accessors. Both constructors register the
 * reference with Seq, and equality, hashing and text form all derive from that one field.
 */
package vpn.free.tigervpns.config;

import go.Seq;

import java.util.Arrays;

public final class Config_ implements Seq.Proxy {
    private final int refnum;

    static {
        // Runs Config's static initializer so the native side is set up before any native method
        // here is called.
        Config.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Config_(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a fresh native object and tracks its new reference.
     */
    public Config_() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Config_)) {
            return false;
        }
        final String thisHttpsProxy = this.getHTTPSProxy();
        final String thatHttpsProxy = ((Config_)o).getHTTPSProxy();
        // Two proxies with null proxies are equal, whatever their reference numbers.
        if (thisHttpsProxy == null) {
            if (thatHttpsProxy != null) {
                return false;
            }
        }
        else if (!thisHttpsProxy.equals(thatHttpsProxy)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
                getHTTPSProxy()
        });
    }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Config_").append("{");
        sb.append("HTTPSProxy:").append(getHTTPSProxy()).append(",");
        return sb.append("}").toString();
    }


    public final native String getHTTPSProxy();
    public final native void setHTTPSProxy(String v);
}
