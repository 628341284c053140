/*
 * Sets up the spreadsheet of a page. generateBookManagerByView gives the client a workbook with
 * one sheet per template (number and name, in the given order) and caches, in the view's page, a
 * SheetManager with those sheets, the first one as default. genSheetManagerByView caches a
 * SheetManager built from a workbook JSON (default sheet: the workbook's first sheet) with the
 * area drawing configuration.
 */
package kd.sihc.soehrr.common.spread.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.helper.SOEHRRServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;

import org.apache.commons.lang3.tuple.Pair;

public class SpreadCommandHelper {

    /** Key of the spreadsheet control on the pages. */
    private static final String SPREAD_KEY = "spreadap";

    private SpreadCommandHelper() {
    }

    /** numberAndNames: template number (sheet name) and template name, in sheet order. */
    public static void generateBookManagerByView(IFormView view, List<Pair<String, String>> numberAndNames) {
        SheetManager sheetManager = new SheetManager(numberAndNames.isEmpty() ? null : numberAndNames.get(0).getLeft(), null, false);
        List<Map<String, Object>> sheets = new ArrayList<>(numberAndNames.size());
        for (Pair<String, String> numberAndName : numberAndNames) {
            sheetManager.getSheet(numberAndName.getLeft());
            Map<String, Object> sheet = new LinkedHashMap<>(2);
            sheet.put("number", numberAndName.getLeft());
            sheet.put("name", numberAndName.getRight());
            sheets.add(sheet);
        }
        sheetManager.setSheetCache(view);
        view.getService(IClientViewProxy.class).invokeControlMethod(SPREAD_KEY, "setBookManager",
                Collections.singletonMap("sheets", sheets));
    }

    public static void genSheetManagerByView(IFormView view, JSONObject spreadJson) {
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        String firstSheet = sheets == null || sheets.isEmpty() ? null : sheets.keySet().iterator().next();
        SheetManager sheetManager = new SheetManager(firstSheet, spreadJson, false);
        sheetManager.setRptAreaConfMapping(SOEHRRServiceHelper.initRptAreaConf());
        sheetManager.setSheetCache(view);
    }
}
