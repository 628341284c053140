/*
 * Stand-in for the platform's scheduled-task base: the scheduler (ScheduleServiceHelper) sets the
 * numeric task id and calls execute. Progress and custom data fed back are written to the run's
 * TaskInfo, where a run can read them; isStop tells whether a stop was asked for, and stop ends
 * the run as stopped by throwing.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        info.setProgress(percent);
        info.setDesc(desc);
        if (customData != null) {
            info.setData(JSON.toJSONString(customData));
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        ScheduleServiceHelper.queryTask(taskId).setData(JSON.toJSONString(customData));
    }

    public boolean isStop() {
        String status = ScheduleServiceHelper.queryTask(taskId).getStatus();
        return TaskInfo.STOPPING.equals(status) || TaskInfo.STOPPED.equals(status);
    }

    public void stop() throws KDException {
        ScheduleServiceHelper.queryTask(taskId).setStatus(TaskInfo.STOPPED);
        throw new KDException("task " + taskId + " stopped");
    }
}
