/*
 * Distribution dates of the year tab of the cyclic collect-task form: one row for the year,
 * spanning its 12 months.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

public class YearEntryHandler extends AbstractDateHandler {

    @Override
    protected CycleCollectTaskEnum getTaskEnum() {
        return CycleCollectTaskEnum.YEAR;
    }

    @Override
    protected int getMonthsPerPeriod() {
        return 12;
    }
}
