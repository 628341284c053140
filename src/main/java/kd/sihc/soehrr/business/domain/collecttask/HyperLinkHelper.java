/*
 * Decompresses a gzip spread JSON, removes every cell hyperlink whose url key holds an empty
 * value, and returns the JSON compressed again. It walks sheets, then data.dataTable, then rows,
 * then cells; OrderedField keeps key order so the rewritten JSON keeps its layout. Hyperlinks
 * without a url key, or with a non-empty url, stay as they are.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

public class HyperLinkHelper {

    public static String handHyperLink(String spreadJson) {
        String uncompressJson = GzipTools.uncompressJson(spreadJson);

        JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        JSONObject sheets = (JSONObject)object.get("sheets");
        for (String sheetNum : sheets.keySet()) {
            JSONObject eSheet = sheets.getJSONObject(sheetNum);
            JSONObject eData = eSheet.getJSONObject("data");
            JSONObject eDataTable = eData.getJSONObject("dataTable");
            for (Map.Entry<String, Object> rowEntry : eDataTable.entrySet()) {
                Object value = rowEntry.getValue();
                JSONObject rowJsonObject = (JSONObject) value;
                rowJsonObject.forEach((key, colVal) -> {
                    // Each row and cell value must be a JSON object for these casts; removal acts
                    // on the cell object, not on the row being iterated.
                    JSONObject colJsonObject = (JSONObject) colVal;
                    // 判断是否有超链接
                    if(colJsonObject.containsKey("hyperlink")) {
                        JSONObject hyperlink =  colJsonObject.getJSONObject("hyperlink");
                        if(hyperlink.containsKey("url")) {
                            if(HRStringUtils.isEmpty(hyperlink.getString("url"))) {
                                colJsonObject.remove("hyperlink");
                            }
                        }
                    }
                });
            }
        }
        String result = object.toJSONString();
        return GzipTools.compressJson(result);
    }
}
