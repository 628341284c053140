/*
 * The data-check rule form takes the range selected as the target-value area, parallel to
 * the source area (AfterSelectValidatorListener started by doNotify, as the rule form's
 * spreadsheet fires it).
 */
package kd.sihc.soehrr.business.listener.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.Seed;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;

class AfterSelectValidatorListenerTest {

    /** The rule form of template 1001 (sheet T01) whose source area is row 2, columns 1-2. */
    private static BaseView ruleForm(String shownSheet) {
        DynamicObject form = new DynamicObject("soehrr_rpttplverrule");
        form.set("tarvalue", "");
        form.set("tarreport", shownSheet);
        BaseView view = Seed.view("soehrr_rpttplverrule", form);
        FormShowParameter show = view.getFormShowParameter();
        show.setCustomParam("soehrr_rpttpl", "1001");
        show.setCustomParam("number", "T01");
        show.setCustomParam("newSheetName", shownSheet);
        show.setCustomParam("spread_selector", GzipTools.toByteSerialized(new SpreadSelector("2:1:1:2")));
        view.getPageCache().put("cacheTabTable", "1001");
        return view;
    }

    private static Object select(BaseView view, String area) {
        new AfterSelectValidatorListener(view).doNotify(new NotifyEvent(new SheetManager("T01", null, false), new SpreadSelector(area)));
        return view.getModel().getValue("tarvalue");
    }

    @Test
    void buildsTheTargetValueFromParallelSelections() {
        BaseView view = ruleForm("T01");
        assertEquals("T01!B5:C5", select(view, "4:1:1:2"));
        view.getModel().setValue("tarvalue", "T01!B5:C5+");
        assertEquals("T01!B5:C5+T01!B6:C6", select(view, "5:1:1:2"));
        // Without an operator after it, the last reference is replaced.
        assertEquals("T01!B5:C5+T01!B7:C7", select(view, "6:1:1:2"));
        assertTrue(view.getTips().isEmpty());
    }

    @Test
    void aRangeOfOtherSizeOrTheSourceItselfIsRefused() {
        BaseView view = ruleForm("T01");
        assertEquals("", select(view, "4:1:2:2"));
        assertEquals("", select(view, "2:1:1:2"));
        assertEquals(2, view.getTips().size());
        assertTrue(view.getTips().get(0).contains("行列数量相等"));
        assertTrue(view.getTips().get(1).contains("一致"));

        // The same range on another sheet is a valid target.
        assertEquals("T02!B3:C3", select(ruleForm("T02"), "2:1:1:2"));
    }
}
