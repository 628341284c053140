/*
 * The template wizard's form services (tabs, page state and sample sheet; area legend), started
 * as the form plugin calls them, and the sample's SAMPLE_INIT_FORMULAS callback.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.common.enums.CallBackEnum;

/**
 * Calls the form services the way the wizard plugin does, then reads the results from the recorded
 * view state and client calls.
 */
class RptSampleFormHelperTest {

    @Test
    void nextStepSavesTheFirstTabAndOpensTheLockedSample() {
        TplSeed s = TplSeed.seed().open(null);
        Tab tab = new Tab("tabap");
        s.view.addControl(tab);
        // No previous step from the first tab: nothing is saved.
        RptSampleFormHelper.changeTab("prevstep", s.param, OperateOption.create());
        // On the first tab, prevstep triggers no operation.
        assertTrue(s.view.getOperations().isEmpty());

        s.view.getModel().setValue("name", "Staff 2");
        // nextstep runs save, so the edited name reaches the stored template before the second tab
        // shows.
        RptSampleFormHelper.changeTab("nextstep", s.param, OperateOption.create());
        assertEquals(Collections.singletonList("save"), s.view.getOperations());
        assertEquals("Staff 2", TplSeed.load("soehrr_rpttpl", s.tpl.getLong("id")).getString("name"));
        assertEquals("secondpage", tab.getCurrentTab());
        assertEquals("soehrr_rptsample", s.view.getShownForms().get(0).getFormId());
        // The page cache keeps the opened sample form's page id under cache_spreadap_style.
        assertEquals(s.view.getShownForms().get(0).getPageId(), s.view.getPageCache().get("cache_spreadap_style"));
        assertEquals(Boolean.TRUE, s.view.getVisibility().get("rpt_modify"));

        RptSampleFormHelper.lockOrUnLockPage(s.param, true, "rpt_modify");
        assertEquals(Collections.singletonMap("lock", true), s.calls("lockAllToolbarItems").get(0).getArgs().get(0));
        // true comes with a field tip: T-01 is flagged and T01 passes, and only one tip is shown.
        assertTrue(RptSampleFormHelper.validateNumber("T-01", s.view));
        assertFalse(RptSampleFormHelper.validateNumber("T01", s.view));
        assertEquals(1, s.view.getFieldTips().size());
        // The sample's variable menu: a non-cyclic template does not offer the belong-period variable.
        TplSeed.save("soehrr_rptclassifyvar", "id", 1930583106167799808L, "name", "period", "reportclassify", 0L, "enable", "1");
        TplSeed.save("soehrr_rptclassifyvar", "name", "dept", "reportclassify", s.classify, "enable", "1");
        // The toolbar's variable list holds only dept; the fixed-id period variable is not
        // offered.
        RptSampleFormHelper.genSampleToolParam(s.tpl).invokeMethod(s.param);
        List<?> vars = (List<?>) ((Map<?, ?>) s.calls("setToolbarGroups").get(0).getArgs().get(0)).get("vars");
        assertEquals(Collections.singletonList("dept"), vars.stream().map(v -> ((Map<?, ?>) v).get("name")).collect(Collectors.toList()));
    }

    @Test
    void sampleWithoutFormulasAsksBeforeTheNextStep() {
        TplSeed s = TplSeed.seed().open(null).openSample(TplSeed.SHEET);
        RptSampleCallBackHandler.ins().invokeMethod(CallBackEnum.SAMPLE_INIT_FORMULAS.getM(), GzipTools.compressJson("[]"),
                s.selectOnSample("0:0:1:1"), TplSeed.PLUGIN);
        // An empty formula list leads to a confirmation on the sample, not to the next step.
        assertEquals("has_no_formulas", s.sample.getConfirms().get(0).getListener().getCallBackId());
        RptSampleCallBackHandler.ins().invokeMethod(CallBackEnum.SAMPLE_INIT_FORMULAS.getM(),
                GzipTools.compressJson("[{\"r\":3,\"c\":1,\"f\":\"SUM(B2:B3)\"}]"), s.sampleParam, TplSeed.PLUGIN);
        // With at least one formula, nextstep runs on the parent page.
        assertEquals(Collections.singletonList("nextstep"), s.view.getOperations());
    }

    @Test
    void legendShowsEachDrawableAreaAndExtensionsOnlyWhenAllowed() {
        TplSeed s = TplSeed.seed();
        // An extra area setting whose id 9 and color are checked in the legend below.
        TplSeed.save("soehrr_rptareaconf", "id", 9L, "name", "Budget", "color", "#123456");
        s.open(null);
        Container legend = new Container("legend");
        s.view.addControl(legend);
        RptSampleFormHelper.loadLegend(s.view, s.classify);
        // Eight legend entries, the last being the extension. Its control id ends in the area's
        // id, 9.
        assertEquals(8, legend.getAddedControls().size());
        Map<?, ?> last = legend.getAddedControls().get(7);
        assertEquals("containflex9", last.get("id"));

        DynamicObject preset = TplSeed.save("soehrr_rptclassify", "name", "Preset", "issyspreset", Boolean.TRUE);
        Container presetLegend = new Container("legend");
        s.view.addControl(presetLegend);
        RptSampleFormHelper.loadLegend(s.view, preset);
        // A system preset classify gets seven entries, without the extension, and flags the page
        // cache with legend = true.
        assertEquals(7, presetLegend.getAddedControls().size());
        assertEquals("true", s.view.getPageCache().get("legend"));
        Container taskLegend = new Container("legend");
        s.view.addControl(taskLegend);
        RptSampleFormHelper.loadLegend4FillTask(s.view);
        // The fill-task legend also shows eight entries, and the extension's item has its color
        // #123456.
        assertEquals(Arrays.asList(8, "#123456"), Arrays.asList(taskLegend.getAddedControls().size(),
                ((Map<?, ?>) ((java.util.List<?>) taskLegend.getAddedControls().get(7).get("items")).get(0)).get("bc")));
    }

    @Test
    void detailTemplatesEditTheCollectTypeInTheRequiredDetailField() {
        TplSeed s = TplSeed.seed().open(null);
        ComboEdit detail = new ComboEdit("collecttypedet");
        s.view.addControl(detail);
        // Collect type "1" hides and disables the general field and shows the detail field, set to
        // "0" and marked required.
        RptSampleFormHelper.showCollectType(s.view, "1");
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(s.view.getEnabled().get("collecttype"),
                s.view.getVisibility().get("collecttype"), s.view.getVisibility().get("collecttypedet")));
        assertEquals("0", s.view.getModel().getValue("collecttypedet"));
        assertTrue(detail.isMustInput());
        RptSampleFormHelper.showCollectType(s.view, "0");
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(s.view.getEnabled().get("collecttype"),
                s.view.getVisibility().get("collecttype"), s.view.getVisibility().get("collecttypedet")));
        // Switching back to "0" restores the general field and makes the detail field optional
        // again.
        assertFalse(detail.isMustInput());
    }
}
