/* Stand-in for the sibling module's background task types: each names the kind of job handed to SIHCThreadExecutor. */
package kd.sihc.soebs.business.thread;

public enum SIHCUnifiedTaskTypeEnum {
    SOEHRR_UPDATE_FILL_TASK,
    SOEHRR_UPDATE_DETAILDATASTATUS
}
