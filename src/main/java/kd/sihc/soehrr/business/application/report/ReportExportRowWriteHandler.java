/*
 * Sets row heights in the written sheet from the "rows" array of the sheet JSON, using the same
 * row mapping as the cell style handler. The constructor divides each stored size by 1.333 and
 * keeps the template row's height apart from the head and end rows. afterRowDispose then picks a
 * height for each written row by whether it falls above, inside or below the block of
 * totalInsertCount inserted rows.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Row;

public class ReportExportRowWriteHandler implements RowWriteHandler {

	private int tplStartRow;
	private int tplEndRow;
	private int totalInsertCount;
	private Map<Integer, Float> headOrEndHighSizeMap;
	/**
	 * Height for every inserted row; it stays null, leaving the default height, when no template
	 * row has an entry.
	 */
	private Float rowHighSize;

	public ReportExportRowWriteHandler(int tplStartRow, int tplEndRow, JSONObject eSheet, int totalInsertCount) {
		this.tplStartRow = tplStartRow;
		this.tplEndRow = tplEndRow;
		this.totalInsertCount = totalInsertCount;
		this.headOrEndHighSizeMap = Maps.newHashMapWithExpectedSize(16);
		rowHighSize = null;
		JSONArray rows = eSheet.getJSONArray("rows");

		if (rows != null) {
			for (int tag = 0; tag < rows.size(); tag++) {
				JSONObject rowsJSONObject = rows.getJSONObject(tag);
				if (Objects.nonNull(rowsJSONObject)) {
					Float size = rowsJSONObject.getFloat("size");
					// Example: a size of 40 becomes about 30.0, which is later set as the height
					// in points.
					size = size / 1.333f;
					if (tag>=tplStartRow && tag<=tplEndRow) {
						rowHighSize = size;
					}else {
						headOrEndHighSizeMap.put(tag, size);
					}

				}
			}
		}



	}

	@Override
	public void afterRowDispose(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, Row row, Integer relativeRowIndex, Boolean isHead) {
		// Rows with no map entry, including those with null entries in "rows", keep the sheet's
		// default height.
		if (relativeRowIndex < tplStartRow) {
			if (headOrEndHighSizeMap.containsKey(relativeRowIndex)) {
				row.setHeightInPoints(headOrEndHighSizeMap.get(relativeRowIndex));
			}
		} else if (relativeRowIndex > tplStartRow + totalInsertCount - 1){
			// Rows after the inserted block are shifted back by totalInsertCount minus the
			// template's row count to find their source row, as in the cell handler.
			int index = relativeRowIndex - totalInsertCount + tplEndRow - tplStartRow + 1;
			if (headOrEndHighSizeMap.containsKey(index)) {
				row.setHeightInPoints(headOrEndHighSizeMap.get(index));
			}
		} else {
			if(rowHighSize != null) {
				row.setHeightInPoints(rowHighSize);

			}
		}
	}
}
