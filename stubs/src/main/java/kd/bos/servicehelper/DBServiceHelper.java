/* Stand-in for the platform's database helper: ids allocated from the one id counter. */
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {
    public static long[] genLongIds(String entityName, int count) {
        return ORM.create().genLongIds(entityName, count);
    }
}
