/*
 * Distribution dates of the month tab of the cyclic collect-task form: one row per month of the year,
 * each spanning 1 month(s).
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

public class MonthEntryHandler extends AbstractDateHandler {

    @Override
    protected CycleCollectTaskEnum getTaskEnum() {
        return CycleCollectTaskEnum.MONTH;
    }

    @Override
    protected int getMonthsPerPeriod() {
        return 1;
    }
}
