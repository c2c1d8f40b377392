// Stand-in for the sing-box libbox core (gomobile binding): the options Libbox.setup takes.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    long commandServerListenPort;
    String commandServerSecret;
    long logMaxLines;
    boolean fixAndroidStack;
    boolean debug;

    public void setBasePath(String value) { basePath = value; }
    public void setWorkingPath(String value) { workingPath = value; }
    public void setTempPath(String value) { tempPath = value; }
    public void setCommandServerListenPort(long value) { commandServerListenPort = value; }
    public void setCommandServerSecret(String value) { commandServerSecret = value; }
    public void setLogMaxLines(long value) { logMaxLines = value; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public void setDebug(boolean value) { debug = value; }
}
