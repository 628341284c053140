/*
 * Callback names exchanged between the spreadsheet client and the callback handlers of the fill
 * task, template and sample screens. getM() (equal to toString()) is the name the client sends and
 * the key each handler registers; it is distinct per constant.
 */
package kd.sihc.soehrr.common.enums;

public enum CallBackEnum {
    // fill task
    SAVE_FILL_TASK_SPREAD_DATA,
    SAVE_And_SUBMIT_SPREAD_DATA,
    FILLTASK_AUDIT_REPORT,
    AFTER_GETJSON_TOREPULSE,
    FILLTASK_IMPORT_DATA,
    FILL_CHECKRULE_BUTTON,
    LINK_CALL_BACK,
    INVOKE_EXTSERVICE,
    // template
    SAVE_SPREAD_DATA,
    RAPID_ACCESS,
    LAST_PERIOD_NUM_AREA,
    LAST_YEAR_NUM_AREA,
    LOCK_AREA,
    GET_FORMULA_4CLREAR,
    GET_FORMULA,
    FILL_AREA,
    CLEAR_AREA,
    DYNAMIC_LIST_AREA,
    LIST_SUMMARY_AREA,
    DATA_CHECK,
    DEL_DATA_CHECK,
    DATA_CHECK_INCLUDE_JSON,
    LAST_GETNUM_GETJSON,
    REVERSE_CHECK_SET,
    CELL_ABBREVIATION,
    GETLATESTJSON,
    // sample
    GET_SAMPLE_SPREADJSON,
    GET_SAMPLE_FORMULAS,
    INSERT_VAR,
    SHEET_CALC,
    CROSS_SHEET_CALC,
    GET_FORMULA_4SAVESHEET,
    ONLY_SAVE_SAMPLE,
    SAMPLE_INIT_FORMULAS,
    AUTO_ROW_HIGH,
    AUTO_COL_WIDTH,
    OPEN_FORMULA_JSON;

    public String getM() {
        return name();
    }
}
