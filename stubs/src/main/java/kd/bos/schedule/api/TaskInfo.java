/*
 * Stand-in for the platform's record of one task run: its id, status (RUNNING, STOPPING,
 * COMPLETED, FAILED, STOPPED), progress percent, progress text and custom data (the JSON text of
 * the last map the task fed back). A bean: status, text and data travel as JSON.
 */
package kd.bos.schedule.api;

public class TaskInfo {
    public static final String RUNNING = "RUNNING";
    public static final String STOPPING = "STOPPING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String STOPPED = "STOPPED";

    private String id;
    private String status;
    private int progress;
    private String desc;
    private String data;

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** Completed, failed or stopped. */
    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || STOPPED.equals(status);
    }
}
