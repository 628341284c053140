/*
 * Excel functions the template designer offers for same-sheet formulas. getFormula() is the empty
 * call text, e.g. "SUM()"; callers cut the closing bracket and append the range and ")".
 */
package kd.sihc.soehrr.common.enums;

public enum ExcelFormulaEnum {
    SUM,
    AVERAGE,
    MAX,
    MIN,
    COUNT;

    public String getFormula() {
        return name() + "()";
    }
}
