/*
 * Stand-in for the HR platform's object helpers: isEmpty (null, empty text, collection, map or
 * array) and deep copies made through Java serialization (the object must be Serializable), both
 * as commons-lang3 does them.
 */
package kd.hr.hbp.common.util;

import java.io.Serializable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;

public class HRObjectUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static <T> T clone(T obj) {
        return cloneByStream(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cloneByStream(T obj) {
        return (T) SerializationUtils.clone((Serializable) obj);
    }
}
