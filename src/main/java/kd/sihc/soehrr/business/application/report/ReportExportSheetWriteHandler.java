/*
 * Adds merged regions and dropdown list validations to a sheet as soon as EasyExcel creates it,
 * reading the "spans" and "validations" arrays of the sheet JSON. Merges below the template row
 * are moved down so they sit after the inserted data rows. Each dropdown range is stretched to
 * cover all inserted rows. Because this runs in afterSheetCreate, tplEndRow and totalInsertCount
 * must be fixed before writing starts.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;

public class ReportExportSheetWriteHandler implements SheetWriteHandler {

	private int tplStartRow;
	private int tplEndRow;
	private JSONObject eSheet;
	private int totalInsertCount;
	public ReportExportSheetWriteHandler(int tplStartRow, int tplEndRow, JSONObject eSheet, int totalInsertCount) {
		this.tplStartRow = tplStartRow;
		this.tplEndRow = tplEndRow;
		this.eSheet = eSheet;
		this.totalInsertCount = totalInsertCount;
	}
	@Override
	public void afterSheetCreate(WriteWorkbookHolder writeWorkbookHolder, WriteSheetHolder writeSheetHolder) {
		JSONArray spans = eSheet.getJSONArray("spans");

		if (spans != null) {

			for (int tag = 0; tag < spans.size(); tag++) {
				JSONObject span = spans.getJSONObject(tag);
				// All four span keys must be present, since each is unboxed to int.
				int col = span.getInteger("col");
				int colCount = span.getInteger("colCount");
				int row = span.getInteger("row");
				int rowCount = span.getInteger("rowCount");
				// 模版行下面的单元格合并
				if (row > this.tplEndRow) {
					// Example: tplStartRow 2, tplEndRow 3 and totalInsertCount 5 move a span at
					// source row 5 to row 5 + 5 - 1 - 1 = 8; spans at or above the template row keep
					// their row.
					row = this.totalInsertCount + row - (this.tplEndRow - this.tplStartRow) - 1;
				}
				// The last row and column are inclusive, so a span with rowCount 1 and colCount 2
				// at row 9, column 0 covers row 9, columns 0 to 1.
				CellRangeAddress cellAddresses = new CellRangeAddress(row, rowCount + row - 1, col, colCount + col - 1);
				// addMergedRegionUnsafe skips POI's overlap checks, so overlapping spans in the
				// JSON are not rejected here.
				writeSheetHolder.getSheet().addMergedRegionUnsafe(cellAddresses);
			}
		}
		Sheet sheet = writeSheetHolder.getSheet();
		// 设置下拉框
		JSONArray validations = eSheet.getJSONArray("validations");
		if (validations != null && validations.size()>0 ) {
			for (Object validation : validations) {
				JSONObject condition = ((JSONObject)validation).getJSONObject("condition");
				Integer type = ((JSONObject)validation).getInteger("type");
				Integer conType = condition.getInteger("conType");
				// 3代表下拉框 且下拉框是自定义值 而不是表格中的一列
				if (type==3 && conType == 12) {
					String expected = condition.getString("expected");
					String formula = condition.getString("formula");
					// A formula list is used only when no explicit values are given; if expected
					// is set, the comma-separated values win even when a formula is also present.
					if (HRStringUtils.isEmpty(expected) && HRStringUtils.isNotEmpty(formula)) {
						DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();
						DataValidationConstraint formulaListConstraint = dataValidationHelper.createFormulaListConstraint(formula);
						JSONArray conditionRange = condition.getJSONArray("ranges");
						CellRangeAddressList cellRangeAddressList = new CellRangeAddressList();
						for (Object range : conditionRange) {
							Integer row = ((JSONObject) range).getInteger("row");
							// The range's own row count is ignored: each range covers
							// totalInsertCount rows from its start row, or one row when nothing is
							// inserted. Example: row 4, col 2 and colCount 1 with totalInsertCount
							// 5 give rows 4 to 8 in column 2.
							Integer rowCount = this.totalInsertCount;
							Integer col = ((JSONObject) range).getInteger("col");
							Integer colCount = ((JSONObject) range).getInteger("colCount");
							if (rowCount == 0) rowCount = 1;
							cellRangeAddressList.addCellRangeAddress(row, col, row + rowCount - 1, col + colCount - 1);
						}
						// One validation is added per condition, and it covers all of that
						// condition's ranges together.
						DataValidation dataValidation = dataValidationHelper.createValidation(formulaListConstraint, cellRangeAddressList);
						sheet.addValidationData(dataValidation);
					}else if (HRStringUtils.isNotEmpty(expected)) {
						DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();
						// Each comma-separated piece becomes one dropdown choice.
						String[] split = HRStringUtils.split(expected, ",");
						DataValidationConstraint explicitListConstraint = dataValidationHelper.createExplicitListConstraint(split);
						JSONArray conditionRange = condition.getJSONArray("ranges");
						CellRangeAddressList cellRangeAddressList = new CellRangeAddressList();
						for (Object range : conditionRange) {
							Integer row = ((JSONObject) range).getInteger("row");
							Integer rowCount = this.totalInsertCount;
							Integer col = ((JSONObject) range).getInteger("col");
							Integer colCount = ((JSONObject) range).getInteger("colCount");
							if (rowCount == 0) rowCount = 1;
							cellRangeAddressList.addCellRangeAddress(row, col, row + rowCount - 1, col + colCount - 1);
						}
						DataValidation dataValidation = dataValidationHelper.createValidation(explicitListConstraint, cellRangeAddressList);
						sheet.addValidationData(dataValidation);
					}
				}
			}
		}


	}
}
