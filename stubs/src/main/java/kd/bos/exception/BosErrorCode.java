/* Stand-in for the platform's error codes: the code the module throws with. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("paramError", "%s");
}
