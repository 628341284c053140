/*
 * One column of a quick-fill setting: the sheet column, the report field (soehrr_reportfield id,
 * 0 for none) whose value fills it, its filter condition (FilterCondition JSON) and how the value
 * is computed ("0" count of rows, "1" field value).
 */
package kd.sdk.sihc.soehrr.common.model.autogetnum;

import java.io.Serializable;

public class ColIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private int col;
    private long colValue;
    private String colCondition;
    private String calType;

    private ColIndex() {
    }

    public ColIndex(int col, long colValue, String colCondition, String calType) {
        this.col = col;
        this.colValue = colValue;
        this.colCondition = colCondition;
        this.calType = calType;
    }

    public int getCol() {
        return col;
    }

    public long getColValue() {
        return colValue;
    }

    public String getColCondition() {
        return colCondition;
    }

    public String getCalType() {
        return calType;
    }
}
