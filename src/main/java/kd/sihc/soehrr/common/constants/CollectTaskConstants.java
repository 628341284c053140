/*
 * Ids of the preset period records the collect-task screens and the cyclic task generation rely
 * on: the "year" period type and the whole-year belong period written into non-cyclic rows.
 */
package kd.sihc.soehrr.common.constants;

public interface CollectTaskConstants {

    /** Id of the preset soehrr period type "year" (also the period type of CycleCollectTaskEnum.YEAR). */
    Long RPT_YEAR_ID = 1010L;

    /** Id of the preset soehrr_belongperiod "whole year", whose period type is RPT_YEAR_ID. */
    Long BELONG_PERIOD_YEAR_ID = 1110L;
}
