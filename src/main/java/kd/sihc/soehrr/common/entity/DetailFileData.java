/*
 * One uploaded CSV chunk of a large-detail sheet: the sheet's order and template number, the
 * file path, and the detail rows it holds (start, end and total). Serializable, because the list
 * of chunks is kept in the page cache between callbacks.
 */
package kd.sihc.soehrr.common.entity;

import java.io.Serializable;

public class DetailFileData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int sheetOrder;

    private String filePath;

    private String rptTplNumber;

    private int totalNum;

    private int startRow;

    private int endRow;

    public int getSheetOrder() {
        return sheetOrder;
    }

    public void setSheetOrder(int sheetOrder) {
        this.sheetOrder = sheetOrder;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public void setRptTplNumber(String rptTplNumber) {
        this.rptTplNumber = rptTplNumber;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }
}
