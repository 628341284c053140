/*
 * How a statistics template is summarised, as stored in soehrr_rpttpl.collecttype: "0" summed
 * (SUM), "1" listed (LIST).
 */
package kd.sdk.sihc.soehrr.common.internal.enums;

public enum CollectTypeEnum {
    SUM("0"), LIST("1");

    private final String type;

    CollectTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The constant stored as the given type, or null for an unknown or empty value. */
    public static CollectTypeEnum getByType(String type) {
        for (CollectTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
