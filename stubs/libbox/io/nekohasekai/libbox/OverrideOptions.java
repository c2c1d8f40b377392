// Stand-in for the sing-box libbox core (gomobile binding): options that override a started service's config.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
