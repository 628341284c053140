/* Stand-in for the platform's ORM entry point: ids allocated from the one id counter before save. */
package kd.bos.orm;

import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.StoreQuery;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return StoreQuery.find(entityName, filters, null).size();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
