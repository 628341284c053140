/*
 * Stand-in for the sibling module's HR query-entity service: the rows of a query entity are the
 * stored records of the entity that the query-entity type names (any fields a run seeds), read
 * through HRBaseServiceHelper with the given filters and order; top (null = all) limits the rows.
 */
package kd.sihc.soebs.business.application.external;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SihcHrQueryEntityService {
    public static List<Object> queryAllPk(DynamicObjectType queryEntityType, QFilter[] filters, String orderBy, Integer top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(queryEntityType.getName()).query("id", filters, orderBy,
                top == null ? -1 : top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    public static DataSet getQueryDataSet(DynamicObjectType queryEntityType, String selectFields, QFilter[] filters,
                                          String orderBy, Integer top) {
        DataSet all = new HRBaseServiceHelper(queryEntityType.getName())
                .queryDataSet(SihcHrQueryEntityService.class.getName(), selectFields, filters, orderBy);
        if (top == null) {
            return all;
        }
        int columns = all.getRowMeta().getFields().length;
        List<Object[]> rows = new ArrayList<>();
        while (rows.size() < top && all.hasNext()) {
            Row row = all.next();
            Object[] values = new Object[columns];
            for (int i = 0; i < columns; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        all.close();
        return new DataSet(all.getRowMeta(), rows);
    }
}
