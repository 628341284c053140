/*
 * The cross-sheet formula form adds the range selected on the shown sheet to its formula
 * (AfterSelectListener started by doNotify, as the formula form's spreadsheet fires it).
 */
package kd.sihc.soehrr.business.listener.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sihc.soehrr.business.Seed;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;

class AfterSelectListenerTest {

    /** The formula form of template 1001 (sheet T01), showing the sheet of the given template id. */
    private static BaseView formulaForm(String formula, String tarReport, String shownTemplateId) {
        // The form's own template is 1001 (sheet T01); tarreport holds "number:templateId" of the
        // sheet picked from, and cacheTabTable names the template of the sheet on show.
        DynamicObject form = new DynamicObject("soehrr_setformula");
        form.set("formula", formula);
        form.set("tarreport", tarReport);
        BaseView view = Seed.view("soehrr_setformula", form);
        view.getFormShowParameter().setCustomParam("soehrr_rpttpl", "1001");
        view.getFormShowParameter().setCustomParam("number", "T01");
        view.getPageCache().put("cacheTabTable", shownTemplateId);
        return view;
    }

    private static Object select(BaseView view, String area) {
        // A new listener is built for every call, so anything kept between selections lives in the
        // view's model, page cache or custom params.
        new AfterSelectListener(view).doNotify(new NotifyEvent(new SheetManager("T01", null, false), new SpreadSelector(area)));
        return view.getModel().getValue("formula");
    }

    @Test
    void addsTheSelectedRangeBeforeTheClosingBracket() {
        BaseView view = formulaForm("SUM()", "T01", "1001");
        // Area "2:1:2:2" is start row 2, start column 1, two rows by two columns, counted from
        // zero, so cells B3:C4; the range goes inside the parentheses of SUM().
        assertEquals("SUM(B3:C4)", select(view, "2:1:2:2"));

        view.getModel().setValue("tarreport", "T02:2002");
        view.getPageCache().put("cacheTabTable", "2002");
        // The shown template is now 2002, not the form's own 1001, so the reference gains the
        // prefix T02! and a comma; "0:0:1:1" is the single cell A1, written without a range.
        assertEquals("SUM(B3:C4,T02!A1)", select(view, "0:0:1:1"));
    }

    @Test
    void theFirstSelectionAfterASheetIsShownIsIgnored() {
        BaseView view = formulaForm("SUM()", "T02:2002", "2002");
        // firstChoice turns the next selection into a no-op and is then removed, so only the
        // second selection reaches the formula.
        view.getFormShowParameter().setCustomParam("firstChoice", "1");
        assertEquals("SUM()", select(view, "2:1:2:2"));
        assertNull(view.getCachedCustomParams().get("firstChoice"));
        assertEquals("SUM(T02!A1)", select(view, "0:0:1:1"));
    }
}
