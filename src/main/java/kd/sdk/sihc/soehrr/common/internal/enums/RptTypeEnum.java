/*
 * Report template type as stored in soehrr_rpttpl.rpttype: "0" statistics, "1" detail.
 */
package kd.sdk.sihc.soehrr.common.internal.enums;

public enum RptTypeEnum {
    STATISTICS("0"), DETAIL("1");

    private final String type;

    RptTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The constant stored as the given type, or null for an unknown or empty value. */
    public static RptTypeEnum getByType(String type) {
        for (RptTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
