/*
 * Computes one summary for a list. AlgoCalculateMapFunc first turns each queried row into
 * per-column values, then ListSummaryResultReduceFunc adds those values up, with no row conditions
 * or finalgroup grouping involved.
 */
package kd.sihc.soehrr.business.calculate.algo;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.algo.func.AlgoCalculateMapFunc;
import kd.sihc.soehrr.business.calculate.algo.func.ListSummaryResultReduceFunc;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class ListSummaryAlgoCalculater extends AlgoCalculater {
    public ListSummaryAlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }

    @Override
    public DataSet calculate() {

        // The query data set is fetched before the try, so the finally block always has it to
        // close, even when building the pipeline throws.
        DataSet calculateDataSet = this.getQueryDataSet();
        DataSet resultDataSet;
        try{
            this.calculateInfo.getCostTimeHelper().logCost("ListSummaryAlgoCalculaterStart", true,"ListSummaryAlgoCalculaterStart");
            RowMeta mapRowMeta = calculateInfo.getCalculateMapRowMeta(calculateDataSet);
            RowMeta resultRowMeta = calculateInfo.getResultRowMeta();
            // The map layout is derived from the query set's own fields, while the reduce step
            // writes in the result layout.
            resultDataSet = calculateDataSet.map(new AlgoCalculateMapFunc(calculateInfo, mapRowMeta))
                    .reduceGroup(new ListSummaryResultReduceFunc(calculateInfo, resultRowMeta));
            this.calculateInfo.getCostTimeHelper().logCost("ListSummaryAlgoCalculaterStartEnd", "ListSummaryAlgoCalculaterStartEnd");
        }finally {
            calculateDataSet.close();
        }


        return resultDataSet;
    }
}
