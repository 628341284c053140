/*
 * Wraps a calculation context built from the given CalculateInfo and hands every request to the
 * calculater that context supplies. calculate returns that calculater's DataSet as is, and the
 * caller must close it. getReverseCheckDataIds copies the "id" column of the reverse-check DataSet
 * into a list.
 */
package kd.sihc.soehrr.business.calculate.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.sihc.soehrr.business.calculate.model.CalculateContext;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class CalculateService {
    
    private CalculateContext calculateContex;
    
    public CalculateService(CalculateInfo calculateInfo) {
        calculateContex = new CalculateContext(calculateInfo);
    }

    public DataSet calculate() {
        return calculateContex.getCalculater().calculate();
    }

    public List<Long> getReverseCheckDataIds() {
        // Reads every row into a plain list so the DataSet can be closed before returning; an
        // empty DataSet yields an empty list, never null.
        List<Long> resultList = Lists.newArrayListWithExpectedSize(16);
        DataSet reverseCheckDataSet = null;
        try{
            reverseCheckDataSet = calculateContex.getCalculater().getReverseCheckDataSet();
            for (Row row : reverseCheckDataSet) {
                resultList.add(row.getLong("id"));
            }
        } finally {
            // The null check covers a failure inside getReverseCheckDataSet itself, where nothing
            // was opened and nothing needs closing.
            if (reverseCheckDataSet != null) {
                reverseCheckDataSet.close();
            }
        }
        return resultList;
    }

}
