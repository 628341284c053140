/* Stand-in for the platform's plugin-support CollectionUtils: the emptiness check of a collection (null counts as empty). */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
