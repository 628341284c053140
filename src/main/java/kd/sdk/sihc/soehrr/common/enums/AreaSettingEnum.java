/*
 * Area types of a report template. getValue() is stored (as text) in soehrr_rpttplarea.areatype and
 * used in control keys; values 0-8 are the built-in areas, values from 9 on are extension areas
 * whose value is the id of their soehrr_rptareaconf record (constants named EXT...).
 */
package kd.sdk.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AreaSettingEnum {
    CLEAR(0, "清除区", "#FFFFFF"),
    FILL(1, "填报区", "#E2F0D9"),
    DYNAMIC_SUMMARY(2, "动态汇总区", "#DDEBF7"),
    TOTAL_SUMMARY(3, "罗列汇总区", "#FCE4D6"),
    CAL(4, "计算区", "#FFF2CC"),
    LOCK(5, "锁定区", "#D9D9D9"),
    LAST_GET_NUM(6, "上期取数区", "#E4DFEC"),
    LYEAR_GET_NUM(7, "上年同期取数区", "#D0CECE"),
    SYS_AUTO_NUM(8, "系统取数区", "#C6E0B4"),
    EXT_AREA_9(9, "扩展区9", "#F8CBAD"),
    EXT_AREA_10(10, "扩展区10", "#BDD7EE"),
    EXT_AREA_11(11, "扩展区11", "#FFE699"),
    EXT_AREA_12(12, "扩展区12", "#C9C9C9"),
    EXT_AREA_13(13, "扩展区13", "#A9D08E");

    private final int value;
    private final MultiLangEnumBridge name;
    private final String color;

    AreaSettingEnum(int value, String name, String color) {
        this.value = value;
        this.name = new MultiLangEnumBridge(name, "AreaSettingEnum_" + value, "sdk-sihc-soehrr");
        this.color = color;
    }

    public int getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /** The constant whose value is given (as stored in areatype), or null when none has it. */
    public static AreaSettingEnum getByValue(int value) {
        for (AreaSettingEnum areaSetting : values()) {
            if (areaSetting.value == value) {
                return areaSetting;
            }
        }
        return null;
    }
}
