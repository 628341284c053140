/*
 * Handles the cell comments of a fill-task workbook JSON. A sheet keeps its comments in the list
 * "comments" ({rowIndex, colIndex, text, ...}); a commented cell of data.dataTable may carry a
 * "mark" entry that the control shows as the comment marker. handManualComments tags each comment
 * a user typed since the last save with the prefix of the side that saves it (CommentTypeEnum);
 * comments already tagged keep their text. deleteComment and deleteMark strip comments and markers,
 * e.g. from a summary workbook that is put together from several units' sheets.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.common.enums.CommentTypeEnum;

public class AnnotationHelper {

    private AnnotationHelper() {
    }

    /** Prefixes every untagged comment text with prefix; returns the workbook compressed again. */
    public static String handManualComments(String spreadJson, String prefix) {
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
        JSONObject sheets = workbook.getJSONObject("sheets");
        for (String sheetName : sheets.keySet()) {
            JSONArray comments = sheets.getJSONObject(sheetName).getJSONArray("comments");
            if (comments == null) {
                continue;
            }
            for (int i = 0; i < comments.size(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                String text = comment.getString("text");
                if (text != null && !isTagged(text)) {
                    comment.put("text", prefix + text);
                }
            }
        }
        return GzipTools.compressJson(workbook.toJSONString());
    }

    /** Removes the comment list of every sheet; returns the same workbook. */
    public static JSONObject deleteComment(JSONObject workbook) {
        JSONObject sheets = workbook.getJSONObject("sheets");
        for (String sheetName : sheets.keySet()) {
            sheets.getJSONObject(sheetName).remove("comments");
        }
        return workbook;
    }

    /** Removes the comment marker of every cell of every sheet. */
    public static void deleteMark(JSONObject workbook) {
        for (JSONObject dataTable : SpreadJsonHelper.sheetNameMapDataTable(workbook).values()) {
            if (dataTable == null) {
                continue;
            }
            for (String row : dataTable.keySet()) {
                JSONObject cells = dataTable.getJSONObject(row);
                for (String col : cells.keySet()) {
                    Object cell = cells.get(col);
                    if (cell instanceof JSONObject) {
                        ((JSONObject) cell).remove("mark");
                    }
                }
            }
        }
    }

    private static boolean isTagged(String text) {
        for (CommentTypeEnum type : CommentTypeEnum.values()) {
            if (text.startsWith(type.getPrefix().getLocaleValue())) {
                return true;
            }
        }
        return false;
    }
}
