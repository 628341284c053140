/*
 * Distribution dates of the half-year tab of the cyclic collect-task form: one row per half-year of the year,
 * each spanning 6 month(s).
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

public class HalfYearEntryHandler extends AbstractDateHandler {

    @Override
    protected CycleCollectTaskEnum getTaskEnum() {
        return CycleCollectTaskEnum.HALF_YEAR;
    }

    @Override
    protected int getMonthsPerPeriod() {
        return 6;
    }
}
