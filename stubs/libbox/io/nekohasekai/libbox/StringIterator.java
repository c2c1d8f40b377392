// Stand-in for the sing-box libbox core (gomobile binding): the core's iterator over strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    int len();
    String next();
}
