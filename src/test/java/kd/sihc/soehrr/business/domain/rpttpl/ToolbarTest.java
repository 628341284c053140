/*
 * The designer's spreadsheet toolbar built from soehrr_toolbarconfig
 * (SoehrrToolbarHelper.getToolBarsObj, called by the form plugin), and the toolbar's extension
 * actions registered by RptTplCallBackHandler.loadExtService and reached through invokeMethod.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.IFormPlugin;
import kd.sdk.sihc.soehrr.business.extpoint.CallBackFunction;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.enums.ToolBarTypeEnum;
import kd.sihc.soehrr.common.spread.toolbar.ToolBar;
import kd.sihc.soehrr.common.spread.toolbar.ToolCusBar;
import kd.sihc.soehrr.common.spread.toolbar.ToolCusBarItem;

/**
 * The toolbar is built from soehrr_toolbarconfig records saved for a scene id. The test then
 * follows one button's action from the client's JSON request, through the page callback, to the
 * extension class.
 */
class ToolbarTest {

    /**
     * Scene id of the template designer, RPTTHREE. The sample sheet's scene is RPTTWO.
     */
    private static final long DESIGNER = ToolBarTypeEnum.RPTTHREE.getId();

    /** An extension action as a customer configures it: it keeps the JSON it was called with. */
    public static class KeepJsonAction implements CallBackFunction<String, SpreadModelParam, IFormPlugin> {
        /**
         * Puts the JSON into the page cache under "keptjson", where the test reads it after the
         * callback.
         */
        @Override
        public void accept(String json, SpreadModelParam param, IFormPlugin plugin) {
            param.getView().getPageCache().put("keptjson", json);
        }
    }

    /**
     * Defaults are enabled, rpttype "0,1" and collecttype "0", with one scene row. fieldsAndValues
     * holds key/value pairs that override the defaults, so its length must be even: an odd
     * trailing key reads past the end of the array.
     */
    private static DynamicObject toolbar(long scene, String number, int index, Object... fieldsAndValues) {
        DynamicObject record = new DynamicObject("soehrr_toolbarconfig");
        record.set("number", number);
        record.set("name", number + " title");
        record.set("index", index);
        record.set("enable", "1");
        record.set("rpttype", "0,1");
        record.set("collecttype", "0");
        DynamicObject sceneRow = record.getDynamicObjectCollection("scene").addNew();
        sceneRow.set("fbasedataid_id", scene);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return TplSettingSeed.save(record);
    }

    /**
     * Saves a toolbar record again with a groups row pointing at parent, which makes it a dropdown
     * item of that record.
     */
    private static void child(long scene, String number, int index, DynamicObject parent) {
        DynamicObject record = toolbar(scene, number, index);
        record.getDynamicObjectCollection("groups").addNew().set("fbasedataid", parent);
        TplSettingSeed.save(record);
    }

    @Test
    void buildsTheToolbarAndRunsItsExtensionActions() {
        TplSettingSeed s = TplSettingSeed.seed();
        toolbar(DESIGNER, "bar_save", 1, "ispreset", Boolean.TRUE);
        // Two separators in a row, then a trailing one at index 8, check that consecutive and
        // trailing separators are dropped.
        toolbar(DESIGNER, "sep_1", 2, "isseparator", Boolean.TRUE);
        toolbar(DESIGNER, "sep_2", 3, "isseparator", Boolean.TRUE);
        // isgetlasteddata "1" makes the button fetch the client's latest workbook before its
        // action runs.
        DynamicObject fetch = toolbar(DESIGNER, "bar_fetch", 4, "action", "keepjson", "isgetlasteddata", "1", "dropdowntype", "1",
                "actionplugin", TplSettingSeed.save("soehrr_extservice", "extsrvpath", KeepJsonAction.class.getName()));
        child(DESIGNER, "bar_fetch_a", 5, fetch);
        child(DESIGNER, "bar_fetch_hidden", 6, fetch);
        toolbar(DESIGNER, "bar_hidden", 7);
        toolbar(DESIGNER, "sep_tail", 8, "isseparator", Boolean.TRUE);
        // The record options are chosen so that each one from here down is left out of the result.
        toolbar(DESIGNER, "bar_detail_only", 9, "rpttype", "1");
        toolbar(DESIGNER, "bar_disabled", 10, "enable", "0");
        toolbar(ToolBarTypeEnum.RPTTWO.getId(), "bar_sample", 1, "action", "samplejson",
                "actionplugin", TplSettingSeed.save("soehrr_extservice", "extsrvpath", KeepJsonAction.class.getName()));

        // Keys mapped to FALSE are hidden, whether they are top-level buttons or dropdown items.
        Map<String, Boolean> verify = new java.util.HashMap<>();
        verify.put("bar_hidden", Boolean.FALSE);
        verify.put("bar_fetch_hidden", Boolean.FALSE);
        List<Object> bars = new SoehrrToolbarHelper().getToolBarsObj(DESIGNER, "0", "0", verify);

        // Left out are the second separator, the trailing separator, the hidden, detail-only and
        // disabled records, and the other scene's button.
        assertEquals("[bar_save, Separator, bar_fetch]", bars.stream()
                .map(bar -> bar instanceof ToolBar ? ((ToolBar) bar).getKey() : ((ToolCusBar) bar).getKey())
                .collect(Collectors.toList()).toString());
        ToolCusBar fetchBar = (ToolCusBar) bars.get(2);
        // The action is prefixed with GETLATESTJSON_, so a click first triggers the
        // latest-workbook request.
        assertEquals("GETLATESTJSON_keepjson", fetchBar.getInvokeAction());
        // The dropdown lists the parent itself and then its visible child. bar_fetch_hidden is
        // removed by verify.
        assertEquals("[bar_fetch, bar_fetch_a]",
                fetchBar.getItems().stream().map(ToolCusBarItem::getKey).collect(Collectors.toList()).toString());

        // The button first asks the client for its latest workbook, which then comes to the action.
        s.open("0:0:1:1");
        // Registers the extension actions so that invokeMethod can resolve "keepjson" to
        // KeepJsonAction.
        RptTplCallBackHandler.loadExtService();
        s.callBack(CallBackEnum.GETLATESTJSON.getM(), "keepjson");
        // The client is asked for its workbook, with the action's method name to call back.
        assertEquals(Collections.singletonMap("method", "keepjson"), s.calls("afterGetJson").get(0).getArgs().get(0));
        s.callBack("keepjson", "{\"sheets\":{}}");
        assertEquals("{\"sheets\":{}}", s.view.getPageCache().get("keptjson"));
        // The sample sheet's action is not the designer's.
        assertThrows(KDBizException.class, () -> s.callBack("samplejson", "{}"));
    }
}
