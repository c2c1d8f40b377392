// Stand-in for the sing-box libbox core (gomobile binding): a callback without arguments.
package io.nekohasekai.libbox;

public interface Func {
    void invoke();
}
