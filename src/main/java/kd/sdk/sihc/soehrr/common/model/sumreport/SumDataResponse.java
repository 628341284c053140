/*
 * One page of summed detail rows an ISumReportDataService returns for a template: the rows, the
 * row they start at, the number of rows the service reports for the page, and how many rows are
 * still to be fetched after it.
 */
package kd.sdk.sihc.soehrr.common.model.sumreport;

import java.io.Serializable;
import java.util.List;

public class SumDataResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String rptTplCode;
    private final int startRow;
    private final List<String[]> needSumData;
    private final int totalNum;
    private final int countNotSum;

    public SumDataResponse(String rptTplCode, int startRow, List<String[]> needSumData, int totalNum, int countNotSum) {
        this.rptTplCode = rptTplCode;
        this.startRow = startRow;
        this.needSumData = needSumData;
        this.totalNum = totalNum;
        this.countNotSum = countNotSum;
    }

    public String getRptTplCode() {
        return rptTplCode;
    }

    public int getStartRow() {
        return startRow;
    }

    public List<String[]> getNeedSumData() {
        return needSumData;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public int getCountNotSum() {
        return countNotSum;
    }
}
