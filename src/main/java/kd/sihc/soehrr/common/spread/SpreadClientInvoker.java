/*
 * Direct calls to the browser's spreadsheet control through the view's client proxy: load a
 * workbook JSON, delete sheets, lock or unlock every toolbar item.
 */
package kd.sihc.soehrr.common.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class SpreadClientInvoker {

    private SpreadClientInvoker() {
    }

    /** Loads the workbook (gzip-compressed JSON) into the control. */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, String gzipJson) {
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", Collections.singletonMap("json", gzipJson));
    }

    /** Deletes the sheets at the indexes. */
    public static void invokeDeleteSheets(IClientViewProxy proxy, String spreadKey, List<Integer> sheetIndexes) {
        proxy.invokeControlMethod(spreadKey, "deleteSheets", Collections.singletonMap("indexes", new ArrayList<>(sheetIndexes)));
    }

    /** Locks (true) or unlocks (false) every toolbar item. */
    public static void invokeLockAllToolbarItems(IClientViewProxy proxy, String spreadKey, boolean lock) {
        proxy.invokeControlMethod(spreadKey, "lockAllToolbarItems", Collections.singletonMap("lock", lock));
    }
}
