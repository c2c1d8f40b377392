// Stand-in for the sing-box libbox core (gomobile binding): the owner of a connection.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
}
