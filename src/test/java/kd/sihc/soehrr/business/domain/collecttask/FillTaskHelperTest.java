/*
 * J13: opening the fill-task spreadsheet (sheets from the collect task, caches from the store) and
 * stepping through its sheets.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

class FillTaskHelperTest {

    @Test
    void opensSheetsLoadsCachesAndSteps() {
        FillTaskSeed s = FillTaskSeed.seed();
        s.rule(s.t02, "T02!2:1<T01!2:3", "<", "1", "2:1");
        FillTaskSeed.save("soehrr_fillbyuserinput", "filltaskid", s.fillTaskId, "sheetcombo", "T02", "r", 2, "c", 2, "v", "9");
        s.open();

        List<Map<String, Object>> sheets = (List<Map<String, Object>>) ((Map<String, Object>) s.calls("setBookManager").get(0).getArgs().get(0)).get("sheets");
        assertEquals("T01", sheets.get(0).get("number"));
        assertEquals("Pay", sheets.get(1).get("name"));
        assertEquals("T01", s.view.getModel().getValue("sheetcombo"));
        SheetManager cached = SheetManager.getSheetFromView(s.view);
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(cached.getInvokerByName("T02"));
        assertEquals(FillTaskSeed.FILL_AREA, area.getAreaPoint());
        assertEquals(1, cached.getAllSheetRuleByEntity("soehrr_rpttplverrule").size());
        assertEquals(1, cached.getInvokerByName("T02").getAllEnableByEntityId("soehrr_fillbyuserinput").size());

        // Going back from the first sheet only disables the button.
        FillTaskCallBackHandler.previousStep(s.param);
        assertEquals(Boolean.FALSE, s.view.getEnabled().get("filltaskpreviousstep"));
        assertEquals(0, s.calls("setActiveSheet").size());

        FillTaskCallBackHandler.nextStep(s.param);
        assertEquals("T02", s.view.getModel().getValue("sheetcombo"));
        assertEquals("T02", ((Map<String, Object>) s.calls("setActiveSheet").get(0).getArgs().get(0)).get("name"));
        assertEquals(Boolean.FALSE, s.view.getEnabled().get("filltasknextstep"));
        assertEquals(Boolean.TRUE, s.view.getEnabled().get("filltaskpreviousstep"));

        // The summary screen opens the templates of the tasks it sums, with their configuration.
        FormShowParameter show = new FormShowParameter();
        BaseView sumView = new BaseView(show, new AbstractFormDataModel(new DynamicObject("soehrr_sumreports")));
        FillTaskHelper.initEntrySpreadDataForSumReport(sumView, s.collectTaskId, Collections.singletonList(s.fillTaskId));
        SpreadModelParam sumParam = new SpreadModelParam();
        sumParam.setView(sumView);
        sumParam.setSheetManager(SheetManager.getSheetFromView(sumView));
        new FillTaskService().initCacheData4SumReport(sumParam, Collections.singletonList(s.fillTaskId));
        assertEquals("[\"T01\",\"T02\"]", sumView.getPageCache().getBigObject("getCollectRpttplNumberAndNames"));
        assertEquals(1, SheetManager.getSheetFromView(sumView).getAllSheetRuleByEntity("soehrr_rpttplverrule").size());
    }
}
