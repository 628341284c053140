/* Stand-in for the platform's ClosedCallBackEvent: what a closed form hands back to its caller; made by whoever plays the host. */
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final Object returnData;

    public ClosedCallBackEvent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
