// Stand-in for gomobile's go.Seq runtime: loads the native Go side (stubs/gojni) and keeps the
// reference counts of Java proxies by refnum.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Map<Integer, Integer> REFS = new HashMap<>();
    private static Object context;

    private Seq() {
    }

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void setContext(Object value) {
        context = value;
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        REFS.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        REFS.merge(refnum, 1, Integer::sum);
    }
}
