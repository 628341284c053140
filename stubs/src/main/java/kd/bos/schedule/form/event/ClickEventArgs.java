/* Stand-in for the platform's ClickEventArgs: a click on a job's progress entry; the handler may ask to clear the task, which a run reads. */
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
