/* Stand-in for the platform's BeforeDoOperationEventArgs: raised before a form operation runs; the handler may cancel it, which a run reads. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
