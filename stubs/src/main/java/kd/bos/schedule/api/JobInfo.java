/*
 * Stand-in for the platform's job description: the task class to run and its parameters, with
 * the job's id, name, app, type, task id and language as the caller sets them. The scheduler
 * stand-in (ScheduleServiceHelper.dispatch) reads the class name and the parameters.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private JobType jobType;
    private String taskId;
    private String taskClassname;
    private Map<String, Object> params;
    private Lang runByLang;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }
}
