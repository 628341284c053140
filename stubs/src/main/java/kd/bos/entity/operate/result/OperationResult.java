/* Stand-in for the platform's operation result: success, the saved ids and the error messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** One error or validation message of an operation. */
    public static class OperateInfo {
        private final String message;

        public OperateInfo(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
