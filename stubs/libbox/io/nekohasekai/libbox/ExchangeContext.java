// Stand-in for the sing-box libbox core (gomobile binding): one DNS query handed to the platform; it keeps the answer it is given.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    private Func cancel;
    private byte[] rawAnswer;
    private String answer;
    private int error = -1;
    private int errno = -1;

    public void onCancel(Func value) { cancel = value; }
    public void rawSuccess(byte[] value) { rawAnswer = value; }
    public void success(String value) { answer = value; }
    public void errorCode(int value) { error = value; }
    public void errnoCode(int value) { errno = value; }

    public String answer() { return answer; }
    public byte[] rawAnswer() { return rawAnswer; }
}
