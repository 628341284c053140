/*
 * Stand-in for the HR platform's timing helper: logs, for each step, the milliseconds since the
 * previous logged step or since the section started (nestedStart, or a step that asks for a
 * restart) through the class's log.
 */
package kd.hr.hbp.common.util.time;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CostTimeHelper {
    private final Log log;
    private long mark = System.currentTimeMillis();

    private CostTimeHelper(Class<?> owner) {
        this.log = LogFactory.getLog(owner);
    }

    public static CostTimeHelper create(Class<?> owner) {
        return new CostTimeHelper(owner);
    }

    /** Starts timing a section: the clock starts again now; with logStart the start is logged. */
    public synchronized void nestedStart(boolean logStart) {
        mark = System.currentTimeMillis();
        if (logStart) {
            log.info("timing started");
        }
    }

    public void logCost(String step, String message) {
        logCost(step, false, message);
    }

    /** With restart the clock starts again at this step, which then logs 0 ms. */
    public synchronized void logCost(String step, boolean restart, String message) {
        long now = System.currentTimeMillis();
        if (restart) {
            mark = now;
        }
        log.info("{} {} cost {} ms", step, message, now - mark);
        mark = now;
    }
}
