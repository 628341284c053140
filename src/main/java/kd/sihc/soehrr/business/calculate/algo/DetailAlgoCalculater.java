/*
 * Produces the detail view by mapping each row of the parent's query data set, one for one,
 * through DetailResultMapFunc into the detail row layout, with timing logged around the step.
 */
package kd.sihc.soehrr.business.calculate.algo;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.algo.func.DetailResultMapFunc;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class DetailAlgoCalculater extends AlgoCalculater {
    public DetailAlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }

    @Override
    public DataSet calculate() {
        this.calculateInfo.getCostTimeHelper().logCost("getDetailResultDataSetStart",true,"getDetailResultDataSetStart");
        RowMeta detailMapRowMeta= calculateInfo.getDetailMapRowMeta();
        // Nothing is grouped or summed here, so the result has one row per queried record.
        DataSet map=this.getQueryDataSet().map(new DetailResultMapFunc(calculateInfo,detailMapRowMeta));
        this.calculateInfo.getCostTimeHelper().logCost("getDetailResultDataSetEnd","getDetailResultDataSetEnd");
        return map;
    }


}
