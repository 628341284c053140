/*
 * A data-check rule of a template (soehrr_rpttplverrule): the expression "left comparator right"
 * over cell references "number!row:col", its comparator (= <> > >= < <=), the check level ("0"
 * error, "1" warning) and the cell it is set on (point "row:col"). numberMapNames gives the
 * template name of every template number the expression refers to, for error messages.
 */
package kd.sihc.soehrr.common.dto;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

public class RepValidatorDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private String expression;

    private String comparator;

    private String checklevel;

    private String point;

    private String rptTplName;

    private Map<String, String> numberMapNames = new HashMap<>();

    public RepValidatorDto() {
        super();
    }

    @Override
    public String getEntityId() {
        return "soehrr_rpttplverrule";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        expression = dy.getString("expression");
        comparator = dy.getString("comparator");
        checklevel = dy.getString("checklevel");
        point = dy.getString("point");
        DynamicObject rptTpl = dy.getDynamicObject("reportconfid");
        rptTplName = rptTpl == null ? null : rptTpl.getString("name");
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        dy.set("expression", expression);
        dy.set("comparator", comparator);
        dy.set("checklevel", checklevel);
        dy.set("point", point);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getComparator() {
        return comparator;
    }

    public String getChecklevel() {
        return checklevel;
    }

    public String getRptTplName() {
        return rptTplName;
    }

    public Map<String, String> getNumberMapNames() {
        return numberMapNames;
    }

    public void setNumberMapNames(Map<String, String> numberMapNames) {
        this.numberMapNames = numberMapNames;
    }

    /** The cell the rule is set on. */
    public Cell getCell() {
        return new Cell().setRowAndCol(point);
    }
}
