/* Stand-in for the platform's CollectionUtils: a collection holds elements (null counts as empty), as commons-collections4 tells. */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(collection);
    }
}
