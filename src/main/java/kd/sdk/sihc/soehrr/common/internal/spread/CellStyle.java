/*
 * Style of one cell: the style object of the spreadsheet JSON (named styles already resolved) and,
 * when set, explicit borders in top, right, bottom, left order (border type names of BorderTypeEnum
 * and colours) that take the place of the borders in the style object, for example to restore a
 * cell's border saved in soehrr_filltaskcheckstyle.
 */
package kd.sdk.sihc.soehrr.common.internal.spread;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class CellStyle implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String[] SIDES = {"borderTop", "borderRight", "borderBottom", "borderLeft"};

    private JSONObject style;
    private String[] borderStyles;
    private String[] borderColors;

    public CellStyle() {
        this(new JSONObject());
    }

    public CellStyle(JSONObject style) {
        this.style = style == null ? new JSONObject() : style;
    }

    public JSONObject getStyleJsonObject() {
        return style;
    }

    public String getTBorderColor() {
        return borderColor(0);
    }

    public String getRBorderColor() {
        return borderColor(1);
    }

    public String getBBorderColor() {
        return borderColor(2);
    }

    public String getLBorderColor() {
        return borderColor(3);
    }

    private String borderColor(int side) {
        if (borderColors != null && borderColors.length > side) {
            return borderColors[side];
        }
        JSONObject border = style.getJSONObject(SIDES[side]);
        return border == null ? null : border.getString("color");
    }

    public String[] getBorderStyles() {
        return borderStyles;
    }

    public void setBorderStyles(String[] borderStyles) {
        this.borderStyles = borderStyles;
    }

    public String[] getBorderColors() {
        return borderColors;
    }

    public void setBorderColors(String[] borderColors) {
        this.borderColors = borderColors;
    }
}
