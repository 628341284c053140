/*
 * Picks the Calculater implementation for a CalculateInfo from its calculator type, its report
 * type and whether it has a row filter.
 */
package kd.sihc.soehrr.business.calculate;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sihc.soehrr.business.calculate.algo.DetailAlgoCalculater;
import kd.sihc.soehrr.business.calculate.algo.ListSummaryAlgoCalculater;
import kd.sihc.soehrr.business.calculate.algo.SummaryAlgoCalculater;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class CalculateFactory {

    public static Calculater getCalculater(CalculateInfo calculateInfo) {
        String calculateType = calculateInfo.getCalculaterType();
        RptTypeEnum rptTypeEnum = calculateInfo.getRptTypeEnum();
        // Type "0" on a statistics report gives SummaryAlgoCalculater with a row filter and
        // ListSummaryAlgoCalculater without one. Type "0" on any other report type gives
        // DetailAlgoCalculater. Any other calculator type returns null, so callers must handle
        // null.
        if (HRStringUtils.equals("0", calculateType)
                && HRStringUtils.equals(rptTypeEnum.getType(), RptTypeEnum.STATISTICS.getType())) {
            if (calculateInfo.hasRowFilter()) {
                return new SummaryAlgoCalculater(calculateInfo);
            } else {
                return new ListSummaryAlgoCalculater(calculateInfo);
            }
        } else if (HRStringUtils.equals("0", calculateType)){
            return new DetailAlgoCalculater(calculateInfo);
        }
        return null;
    }
}
