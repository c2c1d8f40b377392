// Stand-in for the sing-box libbox core (gomobile binding): a notification that the core asks the platform to show.
package io.nekohasekai.libbox;

public final class Notification {
    private final String body;

    public Notification(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
