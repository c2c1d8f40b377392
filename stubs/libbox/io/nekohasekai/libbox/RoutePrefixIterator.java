// Stand-in for the sing-box libbox core (gomobile binding): the core's iterator over route prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
