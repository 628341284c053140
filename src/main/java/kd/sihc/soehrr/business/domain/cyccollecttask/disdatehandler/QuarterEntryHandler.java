/*
 * Distribution dates of the quarter tab of the cyclic collect-task form: one row per quarter of the year,
 * each spanning 3 month(s).
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

public class QuarterEntryHandler extends AbstractDateHandler {

    @Override
    protected CycleCollectTaskEnum getTaskEnum() {
        return CycleCollectTaskEnum.QUARTER;
    }

    @Override
    protected int getMonthsPerPeriod() {
        return 3;
    }
}
