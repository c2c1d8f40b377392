package ru.elrivex.vpn;

/**
 * Domain suffixes that go direct, outside the tunnel: the Russian zones .ru, .su and .рф.
 */
final class RuDirect {
    /**
     * The .рф zone is listed in its punycode form, as DNS names carry it.
     */
    static final String[] DOMAINS = {"ru", "su", "xn--p1ai"};

    private RuDirect() {
    }
}
