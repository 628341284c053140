/*
 * A runtime variable placed in a template cell (soehrr_rpttplvar): the cell ("row:col" in point)
 * and the classify variable (reportvar) whose "#{name}" marker the cell holds. Filled with the
 * variable's value when a fill task retrieves data.
 */
package kd.sihc.soehrr.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

public class RepRuntimeVar extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private String point;

    private long insertValId;

    private String varName;

    public RepRuntimeVar() {
        super();
    }

    /** A new variable (ADD) of the template at the cell, for the classify variable. */
    public RepRuntimeVar(Cell cell, DynamicObject rptTpl, DynamicObject classifyVar) {
        fillByRptTpl(rptTpl);
        point = cell.getRowAndCol();
        if (classifyVar != null) {
            insertValId = classifyVar.getLong("id");
            varName = classifyVar.getString("name");
        }
    }

    @Override
    public String getEntityId() {
        return "soehrr_rpttplvar";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        point = dy.getString("point");
        DynamicObject reportVar = dy.getDynamicObject("reportvar");
        insertValId = reportVar == null ? dy.getLong("reportvar") : reportVar.getLong("id");
        varName = reportVar == null ? null : reportVar.getString("name");
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        dy.set("point", point);
        DynamicObject reportVar = new DynamicObject("soehrr_rptclassifyvar");
        reportVar.set("id", insertValId);
        reportVar.set("name", varName);
        dy.set("reportvar", reportVar);
    }

    /** The variable's cell (position only). */
    public Cell getCell() {
        return new Cell().setRowAndCol(point);
    }

    /** "row:col" of the variable's cell. */
    public String getPoint() {
        return point;
    }

    /** Moves the variable to the cell's position. */
    public void updateRowAndCol(Cell cell) {
        point = cell.getRowAndCol();
    }

    public long getInsertValId() {
        return insertValId;
    }

    public String getVarName() {
        return varName;
    }
}
