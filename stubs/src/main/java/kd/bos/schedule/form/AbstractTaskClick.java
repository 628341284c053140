/*
 * Stand-in for the platform's AbstractTaskClick: the handler of a click on a job's progress entry.
 * Whoever plays the host makes the click class, calls init with the dispatched JobFormInfo and the
 * main view, then click. The task is looked up in the scheduler stand-in; the parent view is the
 * page that dispatched the job, if it is still open.
 */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String progressPageId;

    public abstract void click(ClickEventArgs evt);

    public void init(JobFormInfo jobFormInfo, IFormView mainView) {
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
    }

    protected TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(getTaskId());
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return jobFormInfo.getTaskId();
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return mainView.getView(jobFormInfo.getParentPageId());
    }

    /** Whether the progress page stored by setProgressPageId is still open. */
    protected boolean isExistProgressForm() {
        return progressPageId != null && mainView.getView(progressPageId) != null;
    }

    protected void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
