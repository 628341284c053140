/*
 * Seeds one statistics template T01 (classify, version entry with sheet and sample JSON, a fill
 * area rows 1-5 x cols 0-3, the area action services on soehrr_rptareaconf) and opens the template
 * designer on a stand-in view as the host does: sheet manager from the entry's JSON, configuration
 * cache loaded. Shared by the template-design job tests.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.Seed;
import kd.sihc.soehrr.business.application.rptarea.FillAreaActionService;
import kd.sihc.soehrr.business.application.rptarea.LastGetNumAreaActionService;
import kd.sihc.soehrr.business.application.rptarea.LockAreaActionService;
import kd.sihc.soehrr.business.application.rptarea.TotalSumAreaActionService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.spread.helper.SpreadCommandHelper;

public class TplSeed extends Seed {

    public static final IFormPlugin PLUGIN = () -> "rpttplplugin";
    /** Fill area of T01: rows 1-5, columns 0-3. */
    public static final String FILL_AREA = "1:0:5:4";
    /** T01's sheet: a header row, two data rows (row 1: 2, 3; row 2: 4, 5). */
    public static final String SHEET = "{\"sheets\":{\"T01\":{\"name\":\"T01\",\"index\":0,\"data\":{\"dataTable\":{"
            + "\"0\":{\"0\":{\"value\":\"Dept\"},\"1\":{\"value\":\"Staff\"}},"
            + "\"1\":{\"0\":{\"value\":2},\"1\":{\"value\":3}},\"2\":{\"0\":{\"value\":4},\"1\":{\"value\":5}}}}}}}";

    public DynamicObject classify;
    public DynamicObject tpl;
    /** The template a copy is made from (pk of the copy form). */
    public DynamicObject source;
    public long entryId;
    public BaseView view;
    public SpreadModelParam param;
    public BaseView sample;
    public SpreadModelParam sampleParam;

    public static TplSeed seed() {
        MemoryStore.clear();
        TplSeed s = new TplSeed();
        s.classify = save("soehrr_rptclassify", "name", "HR", "iscycrpt", Boolean.FALSE, "issyspreset", Boolean.FALSE);
        DynamicObject tpl = template("T01", "Staff", s.classify);
        DynamicObject entry = tpl.getDynamicObjectCollection("entryentity").get(0);
        s.tpl = tpl;
        s.source = tpl;
        s.entryId = entry.getLong("id");
        area(s, "1", FILL_AREA);
        Class<?>[] services = {null, FillAreaActionService.class, FillAreaActionService.class, TotalSumAreaActionService.class,
            null, LockAreaActionService.class, LastGetNumAreaActionService.class, LastGetNumAreaActionService.class};
        for (int value = 0; value < services.length; value++) {
            if (services[value] != null) {
                DynamicObject plugin = new DynamicObject("soehrr_extplugin");
                plugin.set("extsrvpath", services[value].getName());
                save("soehrr_rptareaconf", "id", (long) value, "name", AreaSettingEnum.getByValue(value).getName().loadKDString(),
                        "actionplugin", plugin);
            }
        }
        return s;
    }

    /** A stored, enabled statistics template whose editing version holds a one-sheet workbook. */
    public static DynamicObject template(String number, String name, DynamicObject classify) {
        String sheet = SHEET.replace("T01", number);
        DynamicObject tpl = new DynamicObject("soehrr_rpttpl");
        tpl.set("number", number);
        tpl.set("name", name);
        tpl.set("rpttype", "0");
        tpl.set("collecttype", "0");
        tpl.set("status", "A");
        tpl.set("islocksample", Boolean.TRUE);
        tpl.set("enable", "1");
        tpl.set("reportclassify", classify);
        DynamicObject entry = tpl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("isnowedit", Boolean.TRUE);
        entry.set("isnewversion", Boolean.FALSE);
        entry.set("json_tag", GzipTools.compressJson(sheet));
        entry.set("samplejson_tag", GzipTools.compressJson(sheet));
        return save(tpl);
    }

    /** A stored area of the template's version. */
    public static DynamicObject area(TplSeed s, String type, String point) {
        return save("soehrr_rpttplarea", "reportconfid", s.tpl, "repentryid", s.entryId, "areatype", type, "areapoint", point);
    }

    /**
     * Opens the designer on tpl as the host does: sheet manager from the editing JSON, then the
     * cache; a copy form has the source template as its pk.
     */
    public TplSeed open(Boolean isCopy) {
        BaseShowParameter show = new BaseShowParameter();
        show.setFormId("soehrr_rpttpl");
        show.setPkId((Boolean.TRUE.equals(isCopy) ? source : tpl).getLong("id"));
        if (isCopy != null) {
            show.setCustomParam("iscopy", isCopy);
        }
        view = new BaseView(show, new AbstractFormDataModel(load("soehrr_rpttpl", tpl.getLong("id"))));
        view.addControl(new LargeTextEdit("json"));
        new SheetManager("T01", JSONObject.parseObject(SHEET), true).setSheetCache(view);
        param = spread(view, SheetManager.getSheetFromView(view));
        RepCacheService.ins().initReportConfCache(param);
        return this;
    }

    /** Opens the embedded sample form under the designer, its sheet manager built from the sample JSON. */
    public TplSeed openSample(String sampleJson) {
        DynamicObject page = new DynamicObject("soehrr_rptsample");
        page.set("number", "T01");
        sample = view("soehrr_rptsample", page);
        sample.getFormShowParameter().setParentPageId(view.getPageId());
        SpreadCommandHelper.genSheetManagerByView(sample, JSONObject.parseObject(sampleJson));
        sampleParam = spread(sample, SheetManager.getSheetFromView(sample));
        return this;
    }

    /** The sample page's selection; its sheet manager is re-read from the page cache. */
    public SpreadModelParam selectOnSample(String areaPoint) {
        sampleParam.setSelector(new SpreadSelector(areaPoint));
        sampleParam.setSheetManager(SheetManager.getSheetFromView(sample));
        return sampleParam;
    }

    /** The page's selection becomes the area point; the sheet manager is re-read from the page cache. */
    public SpreadModelParam select(String areaPoint) {
        param.setSelector(new SpreadSelector(areaPoint));
        param.setSheetManager(SheetManager.getSheetFromView(view));
        return param;
    }

    /** The template areas cached on the page, "type@point" per live area. */
    public List<String> cachedAreas() {
        List<AreaSettingDto> areas = RepCacheService.ins().getAllEnableAreas(SheetManager.getSheetFromView(view).getInvoker());
        return areas.stream().map(a -> a.getAreaSetting().getValue() + "@" + a.getAreaPoint()).collect(Collectors.toList());
    }

    public List<ClientViewProxy.Call> calls(String method) {
        return calls(view, method);
    }
}
