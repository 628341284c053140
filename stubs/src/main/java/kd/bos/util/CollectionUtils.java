/* Stand-in for the platform's CollectionUtils: a collection holds elements (null counts as empty). */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
