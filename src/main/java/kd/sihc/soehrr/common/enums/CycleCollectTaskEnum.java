/*
 * Period types of a cyclic collect task. Each has the tab of the cyclic-task form that shows its
 * distribution dates, the display entry of that tab, the prefix of the entry's data-time fields
 * (<prefix>datastarttimeval / <prefix>dataendtimeval) and the id of its period-type record.
 */
package kd.sihc.soehrr.common.enums;

import kd.sihc.soehrr.common.constants.CollectTaskConstants;

public enum CycleCollectTaskEnum {
    MONTH("monthtabpageap", "monthentryentity", "m", 1040L),
    QUARTER("quartertabpageap", "quarterentryentity", "q", 1030L),
    HALF_YEAR("halfyeartabpageap", "halfyearentryentity", "h", 1020L),
    YEAR("yeartabpageap", "yearentryentity", "y", CollectTaskConstants.RPT_YEAR_ID);

    private final String tabKey;

    private final String entryName;

    private final String fieldPrefix;

    private final long periodTypeId;

    CycleCollectTaskEnum(String tabKey, String entryName, String fieldPrefix, long periodTypeId) {
        this.tabKey = tabKey;
        this.entryName = entryName;
        this.fieldPrefix = fieldPrefix;
        this.periodTypeId = periodTypeId;
    }

    /** The constant of that period-type id, or null when the id is not a cyclic period type. */
    public static CycleCollectTaskEnum getByPeriodType(long periodTypeId) {
        for (CycleCollectTaskEnum value : values()) {
            if (value.periodTypeId == periodTypeId) {
                return value;
            }
        }
        return null;
    }

    /** The constant whose tab has that key, or null. */
    public static CycleCollectTaskEnum getByTab(String tabKey) {
        for (CycleCollectTaskEnum value : values()) {
            if (value.tabKey.equals(tabKey)) {
                return value;
            }
        }
        return null;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }
}
