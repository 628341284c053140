/* Stand-in for the HR platform's collection checks (null counts as empty), as commons-collections4 does them. */
package kd.hr.hbp.common.util;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

public class HRCollUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return CollectionUtils.isEmpty(collection);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return CollectionUtils.isNotEmpty(collection);
    }
}
