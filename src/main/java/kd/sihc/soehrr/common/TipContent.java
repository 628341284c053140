/*
 * Result of a check that may fail with a message for the user: a success flag and the tip text.
 * success() carries an empty tip, error(tip) a failed result with the given tip.
 */
package kd.sihc.soehrr.common;

public class TipContent {

    private final boolean success;

    private final String tip;

    public TipContent(boolean success, String tip) {
        this.success = success;
        this.tip = tip;
    }

    public static TipContent success() {
        return new TipContent(true, "");
    }

    public static TipContent error(String tip) {
        return new TipContent(false, tip);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTip() {
        return tip;
    }
}
