/*
 * Wraps an error record held on the Go side. Its numeric code and message are read and written
 * through native accessors keyed by an integer reference number that Seq tracks. Equality, hashing
 * and the text form are built from the current code and message, so two wrappers with different
 * reference numbers compare equal when those fields match.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Java class io.nekohasekai.libbox.ApiError is a proxy for talking to a Go program.
public final class ApiError implements Seq.Proxy {
    static {
        // Runs once when the class is initialized, which happens before any of its native methods
        // can be reached.
        Libbox.touch();
    }

    /**
     * Handle into the Go reference table; both constructors register it with Seq.trackGoRef, tying
     * the Go value to this Java object.
     */
    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ApiError(int refnum) {
        this.refnum = refnum; 
        Seq.trackGoRef(refnum, this);
    }

    public ApiError() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    
    public final native long getCode();
    public final native void setCode(long v);
    
    public final native String getMessage();
    public final native void setMessage(String v);
    
    public native String error();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ApiError)) {
            return false;
        }
        ApiError that = (ApiError)o;
        if (this.getCode() != that.getCode()) {
            return false;
        }
        if (this.getMessage() == null) { 
            if (that.getMessage() != null) {
                return false;
            }
        } else if (!this.getMessage().equals(that.getMessage())) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getCode(), getMessage()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ApiError").append("{");
        b.append("Code:").append(getCode()).append(",");
        b.append("Message:").append(getMessage()).append(",");
        return b.append("}").toString();
    }
}
