/*
 * One row of a quick-fill setting: the sheet row and its filter condition (FilterCondition JSON).
 */
package kd.sdk.sihc.soehrr.common.model.autogetnum;

import java.io.Serializable;

public class RowDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private String rowCondition;

    private RowDim() {
    }

    public RowDim(int row, String rowCondition) {
        this.row = row;
        this.rowCondition = rowCondition;
    }

    public int getRow() {
        return row;
    }

    public String getRowCondition() {
        return rowCondition;
    }
}
