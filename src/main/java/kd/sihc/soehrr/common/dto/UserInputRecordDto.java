/*
 * A cell of a fill task the user typed into (soehrr_fillbyuserinput): row r, column c, the typed
 * value v, the sheet (template number, sheetcombo) and the fill task. Such cells are kept out of
 * quick-fill reverse checks.
 */
package kd.sihc.soehrr.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

public class UserInputRecordDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private long fillTaskId;

    private String sheetName;

    private int row;

    private int col;

    private String value;

    public UserInputRecordDto() {
        super();
    }

    @Override
    public String getEntityId() {
        return "soehrr_fillbyuserinput";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        row = dy.getInt("r");
        col = dy.getInt("c");
        value = dy.getString("v");
        sheetName = dy.getString("sheetcombo");
        setRptTplNumber(sheetName);
        fillTaskId = dy.getLong("filltaskid");
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        dy.set("r", row);
        dy.set("c", col);
        dy.set("v", value);
        dy.set("sheetcombo", sheetName);
        dy.set("filltaskid", fillTaskId);
    }

    public void setFillTaskId(long fillTaskId) {
        this.fillTaskId = fillTaskId;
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
}
