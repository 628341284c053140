/*
 * Holds the outcome of one validation run: a list of error maps keyed by the constants below, a
 * list of success maps, and, from checkCell, the parameter that was checked. isValid grades the
 * run as 0 when any error has level "0", 1 when there are only other errors, and 2 when there are
 * none. A flag remembers once an error-level entry has been seen in the current list.
 */
package kd.sihc.soehrr.business.application.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRCollUtil;

/**
 * 引擎校验结果
 */
public class ReportVerResult implements Serializable {

    private static final long serialVersionUID = 361200158929433876L;

    /**
     * Keys of each error map built by checkByDto; the level key's text is also the literal that
     * isExistError reads.
     */
    public static String ERROR_LEVEL = "level";
    public static String ERROR_SHEET = "sheet";
    public static String ERROR_SHEET_NUMBER = "sheetNumber";
    public static String ERROR_CELL = "cell";
    public static String ERROR_MSG = "error";

    private List<Map<String, String>> errors;
    private List<Map<String, Object>> success;
    /**
     * Cleared whenever a new error list is set, then set to true once an error-level entry is
     * found in it.
     */
    private boolean existError = false;

    // 输入参数
    private ReportVerParam inputParam;

    public List<Map<String, String>> getErrors() {
        return errors;
    }

    /**
     * Setting a non-empty list updates the existError flag right away.
     */
    public void setErrors(List<Map<String, String>> errors) {
        this.errors = errors;
        this.existError = false;
        if (HRCollUtil.isNotEmpty(errors)) {
            isExistError();
        }
    }

    public List<Map<String, Object>> getSuccess() {
        return success;
    }

    public void setSuccess(List<Map<String, Object>> success) {
        this.success = success;
    }

    /**
     * 是否存在错误（分级后）
     *
     * @return true=存在；false=不存在
     */
    public boolean isExistError() {
        // Stops at the first entry whose level equals the string "0", the error level; other
        // levels count only as warnings.
        if (errors != null && !errors.isEmpty()) {
            for (int index = 0; index < errors.size(); index++) {
                if (errors.get(index).get("level").equals("0")) {
                    existError = true;
                    break;
                }
            }
            return existError;
        }
        return false;
    }

    /**
     * 是否存在警告
     *
     * @return true=存在；false=不存在
     */
    public boolean isExistWarn() {
        // Any entry at all counts, whatever its level.
        if (errors != null && !errors.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 校验结果：0=error，1=warn，2=ok
     *
     * @return 结果标识
     */
    public int isValid() {
        // Checks error-level entries first, so a run with both errors and warnings returns 0.
        boolean existError = isExistError();
        if (existError) {
            return 0;
        } else if (errors != null && !errors.isEmpty()) {
            // 不存在错误，但是存在警告
            return 1;
        } else {
            return 2;
        }
    }

    public ReportVerParam getInputParam() {
        return inputParam;
    }

    public void setInputParam(ReportVerParam inputParam) {
        this.inputParam = inputParam;
    }

    @Override
    public String toString() {
        return "ReportVerResult{" +
                ", errors=" + errors +
                ", success=" + success +
                ", existError=" + existError +
                '}';
    }
}
