/*
 * Cell border line types of the spreadsheet JSON. getStyleNo() is the number a border's "style"
 * holds; the constant's name is the text stored in soehrr_filltaskcheckstyle.borderstyle.
 */
package kd.sdk.sihc.soehrr.common.enums;

public enum BorderTypeEnum {
    EMPTY(0), THIN(1), MEDIUM(2), DASHED(3), DOTTED(4), THICK(5), DOUBLE(6), HAIR(7),
    MEDIUM_DASHED(8), DASH_DOT(9), MEDIUM_DASH_DOT(10), DASH_DOT_DOT(11), MEDIUM_DASH_DOT_DOT(12),
    SLANTED_DASH_DOT(13);

    private final int styleNo;

    BorderTypeEnum(int styleNo) {
        this.styleNo = styleNo;
    }

    public int getStyleNo() {
        return styleNo;
    }

    /** The border type stored under the given text; EMPTY for an empty or unknown text. */
    public static BorderTypeEnum getBorderTypeByType(String type) {
        for (BorderTypeEnum borderType : values()) {
            if (borderType.name().equals(type)) {
                return borderType;
            }
        }
        return EMPTY;
    }

    /** The border type with the given style number; EMPTY when none has it. */
    public static BorderTypeEnum getBorderTypeByStyleNo(int styleNo) {
        for (BorderTypeEnum borderType : values()) {
            if (borderType.styleNo == styleNo) {
                return borderType;
            }
        }
        return EMPTY;
    }
}
