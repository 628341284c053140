/*
 * Seeds one statistics template (T01) of an audited quick-fill classify, with its version being
 * edited, and opens the template designer on a stand-in view as the host does (sheet built from the
 * version's JSON, configuration cache loaded from the store). Shared by the template-setting and
 * spreadsheet-listener tests.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.Seed;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

public class TplSettingSeed extends Seed {

    public static final IFormPlugin PLUGIN = () -> "rpttplplugin";
    /** Rows 2-6, columns 1-4. */
    public static final String FILL_AREA = "2:1:5:4";
    public static final String WORKBOOK = "{\"sheets\":{\"T01\":{\"name\":\"T01\",\"rowCount\":20,\"columnCount\":10,"
            + "\"data\":{\"dataTable\":{\"3\":{\"2\":{\"value\":\"#{dept}\"}},\"8\":{\"1\":{\"value\":7,"
            + "\"style\":{\"borderTop\":{\"color\":\"#000000\",\"style\":1}}}},\"12\":{\"1\":{\"value\":3,"
            + "\"style\":{\"borderBottom\":{\"color\":\"#FF0000\",\"style\":2}}}}}}}},\"namedStyles\":[]}";

    public DynamicObject classify;
    public DynamicObject tpl;
    public long entryId;
    public BaseView view;
    public SpreadModelParam param;

    /** Template T01 (no area yet) of a classify offering data strategy 7. */
    public static TplSettingSeed seed() {
        MemoryStore.clear();
        TplSettingSeed s = new TplSettingSeed();
        s.classify = classify("HR", 7L);
        s.tpl = new DynamicObject("soehrr_rpttpl");
        s.tpl.set("number", "T01");
        s.tpl.set("name", "Staff");
        s.tpl.set("rpttype", "0");
        s.tpl.set("collecttype", "0");
        s.tpl.set("enable", "1");
        s.tpl.set("reportclassify", s.classify);
        DynamicObject entry = s.tpl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("isnowedit", Boolean.TRUE);
        entry.set("isnewversion", Boolean.FALSE);
        entry.set("json_tag", GzipTools.compressJson(WORKBOOK));
        save(s.tpl);
        s.entryId = entry.getLong("id");
        return s;
    }

    /** An audited classify with quick fill from the data strategy of that id. */
    public static DynamicObject classify(String name, long dataStrategyId) {
        DynamicObject strategy = save("soehrr_datastrategy", "id", dataStrategyId, "name", "S" + dataStrategyId);
        DynamicObject classify = new DynamicObject("soehrr_reportclassify");
        classify.set("name", name);
        classify.set("status", "C");
        classify.set("issysgetdata", Boolean.TRUE);
        classify.set("iscycrpt", Boolean.FALSE);
        classify.getDynamicObjectCollection("datastrategys").addNew().set("fbasedataid", strategy);
        return save(classify);
    }

    /** Gives T01 its fill area FILL_AREA. */
    public TplSettingSeed withFillArea() {
        config("soehrr_rpttplarea", "areatype", "1", "areapoint", FILL_AREA);
        return this;
    }

    /** A configuration record of the template's editing version. */
    public DynamicObject config(String entity, Object... fieldsAndValues) {
        Object[] all = java.util.Arrays.copyOf(fieldsAndValues, fieldsAndValues.length + 4);
        all[fieldsAndValues.length] = "reportconfid";
        all[fieldsAndValues.length + 1] = tpl;
        all[fieldsAndValues.length + 2] = "repentryid";
        all[fieldsAndValues.length + 3] = entryId;
        return save(entity, all);
    }

    /** Opens the designer as the host does, with the range the user has selected. */
    public TplSettingSeed open(String selection) {
        DynamicObject stored = load("soehrr_rpttpl", tpl.getLong("id"));
        BaseShowParameter show = new BaseShowParameter();
        show.setFormId("soehrr_rpttpl");
        show.setPkId(stored.getPkValue());
        view = new BaseView(show, new AbstractFormDataModel(stored));
        param = spread(view, new SheetManager("T01", JSONObject.parseObject(WORKBOOK), true));
        param.setSelector(new SpreadSelector(selection));
        RepCacheService.ins().initReportConfCache(param);
        return this;
    }

    /** Runs a template callback as the host does. */
    public void callBack(String method, String args) {
        RptTplCallBackHandler.ins().invokeMethod(method, args, param, PLUGIN);
    }

    /** The sheet cache as the page keeps it. */
    public SheetManager cached() {
        return SheetManager.getSheetFromView(view);
    }

    /** The client calls of the given control method, in order. */
    public List<ClientViewProxy.Call> calls(String method) {
        return calls(view, method);
    }
}
