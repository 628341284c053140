/*
 * Lookups the module's services share: the drawing configuration of every area type (built-in
 * areas by their enum colours, overridden or extended by soehrr_rptareaconf records whose id is the
 * area value), and, for a large-detail summary (soehrr_sumlargedetail), per template sheet the
 * unique-sign configuration (the detail template's headrownum and colnums), the fill area of the
 * issued template version and the column just right of it.
 */
package kd.sdk.sihc.soehrr.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;

public class SOEHRRServiceHelper {

    private static final String HIGHLIGHT_COLOR = "#0070C0";
    private static final int FIRST_EXT_VALUE = 9;

    private SOEHRRServiceHelper() {
    }

    /** Area type to drawing configuration; extension areas only when a record configures them. */
    public static Map<AreaSettingEnum, RptAreaConf> initRptAreaConf() {
        Map<AreaSettingEnum, RptAreaConf> result = new LinkedHashMap<>();
        for (AreaSettingEnum areaSetting : AreaSettingEnum.values()) {
            if (areaSetting.getValue() < FIRST_EXT_VALUE) {
                result.put(areaSetting, new RptAreaConf(areaSetting, areaSetting.getName().loadKDString(), areaSetting.getColor(),
                        areaSetting == AreaSettingEnum.CLEAR ? null : HIGHLIGHT_COLOR));
            }
        }
        for (DynamicObject record : new HRBaseServiceHelper("soehrr_rptareaconf").query("id,name,color", new QFilter[0])) {
            AreaSettingEnum areaSetting = AreaSettingEnum.getByValue((int) record.getLong("id"));
            if (areaSetting != null) {
                String color = record.getString("color");
                result.put(areaSetting, new RptAreaConf(areaSetting, record.getString("name"),
                        color == null || color.isEmpty() ? areaSetting.getColor() : color, HIGHLIGHT_COLOR));
            }
        }
        return result;
    }

    /** Per detail-template sheet of the summary, its template row with headrownum and colnums. */
    public static Map<String, DynamicObject> getRptTplUniSign(long sumReportId) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        List<String> sheetNames = sheetNames(sumReportId);
        if (sheetNames.isEmpty()) {
            return result;
        }
        DynamicObject[] rptTpls = new HRBaseServiceHelper("soehrr_rpttpl").query("number,headrownum,colnums",
                new QFilter[]{HrrQfilterUtils.inNumbers(sheetNames), new QFilter("rpttype", "=", RptTypeEnum.DETAIL.getType())});
        Arrays.stream(rptTpls).forEach(rptTpl -> result.put(rptTpl.getString("number"), rptTpl));
        return result;
    }

    /** Per template sheet of the summary, the column right of its fill area (marker column). */
    public static Map<String, Integer> getRptTplEndColCount(long sumReportId) {
        Map<String, Integer> result = new LinkedHashMap<>();
        getRptTplArea(sumReportId).forEach((number, area) -> {
            SpreadSelector selector = new SpreadSelector(area);
            result.put(number, selector.getStartCol() + selector.getSpanCol());
        });
        return result;
    }

    /** Per template sheet of the summary, the fill (or dynamic summary) area of the issued version. */
    public static Map<String, String> getRptTplArea(long sumReportId) {
        Map<String, String> result = new LinkedHashMap<>();
        DynamicObject sumReport = new HRBaseServiceHelper("soehrr_sumlargedetail").queryOne("collecttask", sumReportId);
        if (sumReport == null) {
            return result;
        }
        DynamicObject[] reports = new HRBaseServiceHelper("soehrr_report").query("rpttpl.number,repentryid",
                new QFilter[]{new QFilter("collecttask", "=", sumReport.getLong("collecttask"))});
        Map<Long, String> entryToNumber = new LinkedHashMap<>();
        Arrays.stream(reports).forEach(report -> entryToNumber.put(report.getLong("repentryid"), report.getString("rpttpl.number")));
        if (entryToNumber.isEmpty()) {
            return result;
        }
        List<String> areaTypes = Arrays.asList(String.valueOf(AreaSettingEnum.FILL.getValue()),
                String.valueOf(AreaSettingEnum.DYNAMIC_SUMMARY.getValue()));
        DynamicObject[] areas = new HRBaseServiceHelper("soehrr_rpttplarea").query("repentryid,areapoint",
                new QFilter[]{new QFilter("repentryid", "in", entryToNumber.keySet()), new QFilter("areatype", "in", areaTypes)});
        Arrays.stream(areas).forEach(area -> result.put(entryToNumber.get(area.getLong("repentryid")), area.getString("areapoint")));
        return result;
    }

    private static List<String> sheetNames(long sumReportId) {
        DynamicObject sumReport = new HRBaseServiceHelper("soehrr_sumlargedetail").queryOne("trepcontent_tag", sumReportId);
        String content = sumReport == null ? null : sumReport.getString("trepcontent_tag");
        if (content == null || content.isEmpty()) {
            return new ArrayList<>(0);
        }
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(content);
        return SpreadJsonHelper.getSheetNameList(workbook);
    }
}
