/*
 * Outcome of a reissue: the messages of what went wrong, and whether it succeeded, which it has
 * not once a message is recorded.
 */
package kd.sdk.sihc.soehrr.common.model.reissue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReissueTaskRes implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private final List<String> errMsgs = new ArrayList<>();

    public boolean isSuccess() {
        return success && errMsgs.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }
}
