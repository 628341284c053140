/*
 * Stand-in for the platform's scheduler service. dispatch runs the job at once, in the caller's
 * thread: it creates the task class the JobInfo names, gives it a new numeric task id and calls
 * execute with the current RequestContext and the job's parameters. Each run's TaskInfo (status,
 * progress, custom data) is kept by task id, where a run reads it with queryTask. A failure ends
 * the run as FAILED with the error text (the caller does not see it, as with a real scheduler).
 * stopTask asks a task to stop; the task sees it through isStop.
 */
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);
    private static final AtomicLong TASK_IDS = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Runs the job and returns its task id. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = String.valueOf(TASK_IDS.incrementAndGet());
        jobInfo.setTaskId(taskId);
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setStatus(TaskInfo.RUNNING);
        TASKS.put(taskId, info);
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), params);
            info.setStatus(TaskInfo.COMPLETED);
            info.setProgress(100);
        } catch (Exception e) {
            if (!TaskInfo.STOPPED.equals(info.getStatus())) {
                LOG.error("task {} of {} failed", taskId, jobInfo.getTaskClassname(), e);
                info.setStatus(TaskInfo.FAILED);
                info.setDesc(e.toString());
            }
        }
        return taskId;
    }

    /** Asks the task to stop; a task that has ended stays as it ended. */
    public static void stopTask(String taskId) {
        TaskInfo info = TASKS.computeIfAbsent(taskId, id -> {
            TaskInfo unknown = new TaskInfo();
            unknown.setId(id);
            return unknown;
        });
        if (!info.isTaskEnd()) {
            info.setStatus(TaskInfo.STOPPING);
        }
    }

    /** The TaskInfo of a dispatched task, or null for an id never dispatched or stopped. */
    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
