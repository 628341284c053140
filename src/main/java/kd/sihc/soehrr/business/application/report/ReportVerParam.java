/*
 * Carries one edited cell's sheet name, row, column and value into checkCell. That service builds
 * the "sheet!row:col" reference from the name, row and column to pick matching rules. The object
 * also holds an optional comma-separated list of all sheet names, the sheet's JSON table and a
 * style map for callers.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * It is Serializable, so any field added must be serializable too, or serialization will fail.
 */
public class ReportVerParam implements Serializable {

    private static final long serialVersionUID = 361200158929203876L;

    /**
     * sheet页名称
     */
    private String sheetName;

    /**
     * 所有Sheet页名称：英文逗号分隔
     */
    private String allSheetNames;

    /**
     * 行号
     */
    private int row;

    /**
     * 列号
     */
    private int col;

    /**
     * 单元格的值
     */
    private Object val;

    /**
     * checkCell reads only the sheet name, row and column; this table is kept for other readers.
     */
    private JSONObject sheetTable;

    /**
     * 单元格底色记录
     */
    private Map<String, Object> importStylesMap;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * Used as is in the "row:col" part of the reference, so it must use the same numbering as rule
     * expressions.
     */
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public JSONObject getSheetTable() {
        return sheetTable;
    }

    public void setSheetTable(JSONObject sheetTable) {
        this.sheetTable = sheetTable;
    }

    public Map<String, Object> getImportStylesMap() {
        return importStylesMap;
    }

    public void setImportStylesMap(Map<String, Object> importStylesMap) {
        this.importStylesMap = importStylesMap;
    }

    public ReportVerParam() {
    }

    /**
     * allSheetNames stays null here, so getAllSheetNameList returns an empty list.
     */
    public ReportVerParam(String sheetName, int row, int col, Object val) {
        this.sheetName = sheetName;
        this.row = row;
        this.col = col;
        this.val = val;
    }

    public ReportVerParam(String sheetName, String allSheetNames, int row, int col, Object val) {
        this.sheetName = sheetName;
        this.allSheetNames = allSheetNames;
        this.row = row;
        this.col = col;
        this.val = val;
    }

    public String getAllSheetNames() {
        return allSheetNames;
    }

    /**
     * Splits on commas without trimming, so "A, B" gives "A" and " B"; an empty value gives an
     * immutable empty list.
     */
    public List<String> getAllSheetNameList() {
        if (HRStringUtils.isEmpty(allSheetNames)) {
            return Collections.emptyList();
        }
        return Arrays.stream(allSheetNames.split(",")).collect(Collectors.toList());
    }

    public void setAllSheetNames(String allSheetNames) {
        this.allSheetNames = allSheetNames;
    }

    /**
     * sheetTable and importStylesMap are left out of the text.
     */
    @Override
    public String toString() {
        return "ReportVerParam{" +
                "sheetName='" + sheetName + '\'' +
                ", allSheetNames='" + allSheetNames + '\'' +
                ", row=" + row +
                ", col=" + col +
                ", val=" + val +
                '}';
    }
}
