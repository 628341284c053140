/* Stand-in for the HR platform's map check (null counts as empty), as commons-collections4 does it. */
package kd.hr.hbp.common.util;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class HRMapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return MapUtils.isEmpty(map);
    }
}
