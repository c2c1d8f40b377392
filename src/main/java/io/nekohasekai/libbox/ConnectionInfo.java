/*
 * Wraps a Go-side record of three strings (protocol, relay IP and upstream), each read and written
 * through native accessors keyed by the reference number. Equality compares the three strings in
 * order and treats two nulls as equal. hashCode feeds the same three values to Arrays.hashCode, so
 * equal objects hash alike. toString builds a brace-wrapped list that leaves a comma after the
 * last field.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Java class io.nekohasekai.libbox.ConnectionInfo is a proxy for talking to a Go program.
public final class ConnectionInfo implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    public final int refnum;

    /**
     * Registers one more Go reference for this object through Seq and returns the unchanged
     * number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * The package-private constructor wraps a Go value that already exists under the given number,
     * while the public one asks Go for a new value through __New; both then register the number
     * with Seq.
     */
    ConnectionInfo(int refnum) {
        this.refnum = refnum; 
        Seq.trackGoRef(refnum, this);
    }

    public ConnectionInfo() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    
    public final native String getProtocol();
    public final native void setProtocol(String v);
    
    public final native String getRelayIP();
    public final native void setRelayIP(String v);
    
    public final native String getUpStream();
    public final native void setUpStream(String v);
    
    /**
     * Nothing is cached on the Java side, so each getter call here crosses into native code, and a
     * full comparison makes up to twelve such calls.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConnectionInfo)) {
            return false;
        }
        ConnectionInfo that = (ConnectionInfo)o;
        if (this.getProtocol() == null) { 
            if (that.getProtocol() != null) {
                return false;
            }
        } else if (!this.getProtocol().equals(that.getProtocol())) {
            return false;
        }
        if (this.getRelayIP() == null) { 
            if (that.getRelayIP() != null) {
                return false;
            }
        } else if (!this.getRelayIP().equals(that.getRelayIP())) {
            return false;
        }
        if (this.getUpStream() == null) { 
            if (that.getUpStream() != null) {
                return false;
            }
        } else if (!this.getUpStream().equals(that.getUpStream())) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getProtocol(), getRelayIP(), getUpStream()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConnectionInfo").append("{");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("RelayIP:").append(getRelayIP()).append(",");
        b.append("UpStream:").append(getUpStream()).append(",");
        return b.append("}").toString();
    }
}
