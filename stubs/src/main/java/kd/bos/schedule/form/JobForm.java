/*
 * Stand-in for the platform's JobForm: starts a job from a form through the scheduler stand-in and
 * keeps each dispatched JobFormInfo (with its task id and starting page) where a run can read it and
 * play the progress click.
 */
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {
    private static final List<JobFormInfo> DISPATCHED = Collections.synchronizedList(new ArrayList<>());

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        jobFormInfo.setParentPageId(view.getPageId());
        jobFormInfo.setTaskId(ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo()));
        DISPATCHED.add(jobFormInfo);
    }

    /** The jobs dispatched from forms so far, in order. */
    public static List<JobFormInfo> getDispatched() {
        return DISPATCHED;
    }
}
