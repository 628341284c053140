/*
 * Seeds one collect task with two statistics templates (T01, T02) issued to one unit as a fill task
 * whose workbook holds both sheets, and opens the fill-task screen on a stand-in view as the host
 * does (sheets built, caches loaded); also template areas, rules, module parameters and typed cells.
 * Shared by the fill-task job tests.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.Seed;

import java.util.LinkedHashMap;
import java.util.List;

public class FillTaskSeed extends Seed {

    public long rootOrgId;
    public long orgId;
    public long collectTaskId;
    public long fillTaskId;
    public DynamicObject t01;
    public DynamicObject t02;
    public BaseView view;
    public SpreadModelParam param;

    /** Fill area of both templates: rows 2-4, columns 1-3. */
    public static final String FILL_AREA = "2:1:3:3";

    public static FillTaskSeed seed() {
        MemoryStore.clear();
        FillTaskSeed s = new FillTaskSeed();
        s.rootOrgId = save("haos_adminorghrf7", "name", "Group", "isroot", Boolean.TRUE).getLong("id");
        DynamicObject org = save("haos_adminorghr", "name", "Unit A");
        s.orgId = org.getLong("id");
        DynamicObject classify = save("soehrr_rptclassify", "name", "HR", "issyspreset", Boolean.TRUE);
        s.t01 = template("T01", "Staff", classify);
        s.t02 = template("T02", "Pay", classify);
        DynamicObject collect = new DynamicObject("soehrr_collecttask");
        DynamicObjectCollection objs = collect.getDynamicObjectCollection("taskfillobjs");
        for (DynamicObject tpl : new DynamicObject[]{s.t01, s.t02}) {
            DynamicObject row = objs.addNew();
            row.set("rpttpl", tpl);
            row.getDynamicObjectCollection("fillunits").addNew().set("fbasedataid_id", s.orgId);
        }
        save(collect);
        s.collectTaskId = collect.getLong("id");

        JSONObject workbook = JSONObject.parseObject("{\"sheets\":{"
                + "\"T01\":{\"name\":\"T01\",\"index\":0,\"data\":{\"dataTable\":{\"2\":{"
                + "\"1\":{\"value\":2},\"2\":{\"value\":3},\"3\":{\"value\":5,\"style\":{\"borderTop\":{\"color\":\"#000000\",\"style\":1}}}}}}},"
                + "\"T02\":{\"name\":\"T02\",\"index\":1,\"data\":{\"dataTable\":{\"2\":{"
                + "\"1\":{\"value\":4},\"2\":{\"value\":9,\"style\":\"blue\"}}}}}},"
                + "\"namedStyles\":[{\"name\":\"blue\",\"borderBottom\":{\"color\":\"#0000FF\",\"style\":2}}]}");
        s.fillTaskId = save("soehrr_filltask", "name", "Fill 2024", "solution", s.collectTaskId, "exeunit", org, "billstatus", "A",
                "fastfillstatus", "D", "hatchsolution", 0L, "isimportdata", Boolean.FALSE, "isfastautofill", Boolean.FALSE,
                "reporttype", "0", "trepcontent_tag", GzipTools.compressJson(workbook.toJSONString())).getLong("id");
        for (DynamicObject tpl : new DynamicObject[]{s.t01, s.t02}) {
            save("soehrr_report", "filltask", s.fillTaskId, "rpttpl", tpl, "reportclassify", classify,
                    "repentryid", entryId(tpl), "fillarea", FILL_AREA);
            area(tpl, "1", FILL_AREA);
        }
        return s;
    }

    /** A data-check rule on the template's version. */
    public DynamicObject rule(DynamicObject tpl, String expression, String comparator, String level, String point) {
        return save("soehrr_rpttplverrule", "reportconfid", tpl, "repentryid", entryId(tpl), "expression", expression,
                "comparator", comparator, "checklevel", level, "point", point);
    }

    /** An area of the template's version. */
    public static DynamicObject area(DynamicObject tpl, String type, String point) {
        return save("soehrr_rpttplarea", "reportconfid", tpl, "repentryid", entryId(tpl), "areatype", type, "areapoint", point);
    }

    /** A module parameter (soehrr) at the HR root org. */
    public void appParam(String key, Object value) {
        save("stub_appparam", "app", "soehrr", "org", rootOrgId, "param", key, "value", value);
    }

    /** Opens the fill-task screen as the host does: sheets from the collect task, caches from the store. */
    public FillTaskSeed open() {
        view = view("soehrr_filltask", load("soehrr_filltask", fillTaskId));
        FillTaskHelper.initEntrySpreadData(view, collectTaskId, orgId);
        param = spread(view, SheetManager.getSheetFromView(view));
        FillTaskService.ins().initCacheData(param);
        return this;
    }

    /** The client calls of the given control method, in order. */
    public List<ClientViewProxy.Call> calls(String method) {
        return calls(view, method);
    }

    /** A cell the user typed, as the client posts it. */
    public static LinkedHashMap<String, Object> typed(int r, int c, Object v) {
        LinkedHashMap<String, Object> cell = new LinkedHashMap<>();
        cell.put("r", r);
        cell.put("c", c);
        cell.put("v", v);
        return cell;
    }

    public static JSONObject workbook(String compressed) {
        return JSONObject.parseObject(GzipTools.uncompressJson(compressed));
    }

    private static DynamicObject template(String number, String name, DynamicObject classify) {
        DynamicObject tpl = new DynamicObject("soehrr_rpttpl");
        tpl.set("number", number);
        tpl.set("name", name);
        tpl.set("rpttype", "0");
        tpl.set("collecttype", "0");
        tpl.set("reportclassify", classify);
        DynamicObject entry = tpl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("isnowedit", Boolean.TRUE);
        entry.set("isnewversion", Boolean.TRUE);
        entry.set("json_tag", GzipTools.compressJson("{\"sheets\":{\"" + number + "\":{\"name\":\"" + number + "\"}}}"));
        return save(tpl);
    }
}
