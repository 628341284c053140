/* Stand-in for the platform's job types: the module dispatches only real-time jobs. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
