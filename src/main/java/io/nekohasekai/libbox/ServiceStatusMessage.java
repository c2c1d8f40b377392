/*
 * Wraps a Go-side status message that pairs an int status with a nested ConnectionInfo and
 * ApiError, each read and written through native accessors. Equality compares the status first and
 * then delegates to the nested wrappers' own equals. Two messages therefore match when their
 * status and all nested fields match, even with different reference numbers. A null nested object
 * equals only another null.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Java class io.nekohasekai.libbox.ServiceStatusMessage is a proxy for talking to a Go program.
public final class ServiceStatusMessage implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ServiceStatusMessage(int refnum) {
        this.refnum = refnum; 
        Seq.trackGoRef(refnum, this);
    }

    public ServiceStatusMessage() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    
    public final native int getStatus();
    public final native void setStatus(int v);
    
    /**
     * The nested values are fetched from Go on every call; equals below calls each of these
     * getters up to twice per side instead of keeping a local copy.
     */
    public final native ConnectionInfo getConnInfo();
    public final native void setConnInfo(ConnectionInfo v);
    
    public final native ApiError getApiError();
    public final native void setApiError(ApiError v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ServiceStatusMessage)) {
            return false;
        }
        ServiceStatusMessage that = (ServiceStatusMessage)o;
        if (this.getStatus() != that.getStatus()) {
            return false;
        }
        if (this.getConnInfo() == null) { 
            if (that.getConnInfo() != null) {
                return false;
            }
        } else if (!this.getConnInfo().equals(that.getConnInfo())) {
            return false;
        }
        if (this.getApiError() == null) { 
            if (that.getApiError() != null) {
                return false;
            }
        } else if (!this.getApiError().equals(that.getApiError())) {
            return false;
        }
        return true;
    }

    /**
     * Boxes the status into an Integer and relies on the nested wrappers' field-based hashCode,
     * which keeps it consistent with equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getStatus(), getConnInfo(), getApiError()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ServiceStatusMessage").append("{");
        b.append("Status:").append(getStatus()).append(",");
        b.append("ConnInfo:").append(getConnInfo()).append(",");
        b.append("ApiError:").append(getApiError()).append(",");
        return b.append("}").toString();
    }
}
