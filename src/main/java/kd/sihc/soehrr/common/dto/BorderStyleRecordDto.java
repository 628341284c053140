/*
 * Check-style record of a fill task (soehrr_filltaskcheckstyle): a cell that failed a validation
 * rule, with the rule, the check level (0 error, 1 warning) and the border colour and style the
 * cell had before it was highlighted (comma-joined top, right, bottom, left), so that the border
 * can be restored when the rule passes again.
 */
package kd.sihc.soehrr.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

public class BorderStyleRecordDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private long fillTaskId;

    private String sheetName;

    private int row;

    private int col;

    private String borderColor;

    private String borderStyle;

    private int level;

    private long rptVerRuleId;

    public BorderStyleRecordDto() {
        super();
    }

    @Override
    public String getEntityId() {
        return "soehrr_filltaskcheckstyle";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        fillTaskId = dy.getLong("filltaskid");
        sheetName = dy.getString("sheetname");
        setRptTplNumber(sheetName);
        row = dy.getInt("row");
        col = dy.getInt("col");
        borderColor = dy.getString("bordercolor");
        borderStyle = dy.getString("borderstyle");
        level = dy.getInt("level");
        rptVerRuleId = dy.getLong("rptverruleid");
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        dy.set("filltaskid", fillTaskId);
        dy.set("sheetname", sheetName);
        dy.set("row", row);
        dy.set("col", col);
        dy.set("bordercolor", borderColor);
        dy.set("borderstyle", borderStyle);
        dy.set("level", String.valueOf(level));
        dy.set("rptverruleid", rptVerRuleId);
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getLevel() {
        return level;
    }

    public long getRptVerRuleId() {
        return rptVerRuleId;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getBorderStyle() {
        return borderStyle;
    }
}
