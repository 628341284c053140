/*
 * Outcome of a reissue: whether it succeeded and the messages of what went wrong.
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
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }
}
