/*
 * Computes a grouped summary in three stages over the queried rows. AlgoCalculateMapFunc turns
 * each row into per-column values. OriginalResultReduceFunc copies each row once for every row
 * condition it meets and tags the copy with that condition's key in finalgroup.
 * SummaryResultReduceFunc then sums each finalgroup into one row. Used heap (total minus free) is
 * logged before and after the run, so its memory cost can be read from the log.
 */
package kd.sihc.soehrr.business.calculate.algo;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soehrr.business.calculate.algo.func.AlgoCalculateMapFunc;
import kd.sihc.soehrr.business.calculate.algo.func.OriginalResultReduceFunc;
import kd.sihc.soehrr.business.calculate.algo.func.SummaryResultReduceFunc;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class SummaryAlgoCalculater extends AlgoCalculater {
    private static final Log LOGGER = LogFactory.getLog(SummaryAlgoCalculater.class);
    public SummaryAlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }


    @Override
    public DataSet calculate() {
        DataSet calculateDataSet = this.getQueryDataSet();
        // Both intermediate sets are declared before the try so the finally block can close
        // whichever were created. The grouped result is not closed here and is returned to the
        // caller.
        DataSet resultDataSet=null;
        DataSet result=null;
        try{
          final   Runtime runtime = Runtime.getRuntime();
           long totalMemory = runtime.totalMemory();
           long freeMemory = runtime.freeMemory();
            long beforeMemory=totalMemory-freeMemory;
            LOGGER.info("before calculate usedMemory is {} bytes",beforeMemory);
            RowMeta mapRowMeta = calculateInfo.getCalculateMapRowMeta(calculateDataSet);
            RowMeta resultRowMeta = calculateInfo.getResultRowMeta();
            resultDataSet = calculateDataSet.map(new AlgoCalculateMapFunc(calculateInfo, mapRowMeta))
                    .reduceGroup(new OriginalResultReduceFunc(calculateInfo, resultRowMeta));
            calculateInfo.getCostTimeHelper().logCost("getResultDataSet", true,"getResultDataSet");
            result = resultDataSet.groupBy(new String[]{"finalgroup"}).
                    reduceGroup(new SummaryResultReduceFunc(calculateInfo, resultRowMeta));
            calculateInfo.getCostTimeHelper().logCost("reduceResultDataSet", "reduceResultDataSet");
             totalMemory = runtime.totalMemory();
             freeMemory = runtime.freeMemory();
            long afterMemory=totalMemory-freeMemory;
            LOGGER.info("after calculate usedMemory is {} bytes",afterMemory);
            LOGGER.info("calculate used Memory is {} bytes",afterMemory-beforeMemory);
        } catch (Exception ex){
            LOGGER.error( "SummaryAlgoCalculater calculate has error", ex);
            throw new RuntimeException(ex);
        } finally {
            if (calculateDataSet != null) {
                calculateDataSet.close();
            }
            if (resultDataSet != null){
                resultDataSet.close();
            }

        }
        return result;
    }
}
