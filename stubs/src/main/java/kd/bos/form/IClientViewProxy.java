/* Stand-in for the platform's client proxy of a view: calls queued for the browser (control methods); the stand-in records them in order. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
