/*
 * Builds EasyExcel cell styles from a spreadsheet JSON description and applies them as cells are
 * written. The constructor walks every row of the sheet's dataTable and turns each cell's style
 * into a WriteCellStyle (thin colored borders, locked flag, font name, centered alignment). Each
 * row's list is filed either as the template style or under its own row index. setContentCellStyle
 * then maps each written row back to a source row: rows above tplStartRow keep their index, rows
 * in the inserted block share the template styles, and rows after the block are shifted back by
 * totalInsertCount minus the template's row count. The constructor must finish before any cell is
 * written, since setContentCellStyle only reads the lists it fills.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.AbstractCellStyleStrategy;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.spread.CellStyle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

public class ReportExportCellWriteHandler extends AbstractCellStyleStrategy {

	/**
	 * Output row where inserted data rows begin, and also the first template row in the source
	 * sheet.
	 */
	private int tplStartRow;
	private int tplEndRow;
	/**
	 * Number of rows written in place of the template; rows after them end up totalInsertCount
	 * minus the template's row count lower than in the source.
	 */
	private int totalInsertCount;
	/**
	 * Styles for source rows outside the template range, keyed by source row index; a null entry
	 * in a list means that column gets no style.
	 */
	private Map<Integer, List<WriteCellStyle>> headOrEndCellStyle;
	/**
	 * Style list shared by every inserted row; when the template spans several rows, the last one
	 * read wins.
	 */
	private List<WriteCellStyle> tplCellStyle;
	DataTableManager dataTableManager;


	public ReportExportCellWriteHandler(int tplStartRow, int tplEndRow, JSONObject eall, int totalInsertCount,String sheetNum,boolean rptExistError) {
		this.tplStartRow = tplStartRow;
		this.tplEndRow = tplEndRow;
		this.totalInsertCount = totalInsertCount;
		SheetManager sheet = new SheetManager(sheetNum, eall, true);
		dataTableManager = sheet.getSheet(sheetNum);
		this.tplCellStyle = Lists.newArrayListWithCapacity(16);
		this.headOrEndCellStyle = Maps.newHashMapWithExpectedSize(16);
		JSONObject esheets = eall.getJSONObject("sheets");
		JSONObject eSheet = esheets.getJSONObject(sheetNum);
		JSONObject eData = eSheet.getJSONObject("data");
		JSONObject eDataTable = eData.getJSONObject("dataTable");

		// Rows are looked up by the string keys 0 to the largest row key; keys missing from the
		// dataTable are skipped.
		int rowKeyBound = ReportExportExcelService.rowKeyBound(eDataTable);
		for (int tag = 0; tag < rowKeyBound; tag++) {
			JSONObject rowObj = eDataTable.getJSONObject(String.valueOf(tag));
			if (rowObj == null) {
				continue;
			}

			int colCountIndex = rowObj.size();
			// When rptExistError is set, every row after row 0 reads two more columns than its
			// JSON holds, so those style lists get two extra slots.
			if (rptExistError && tag>0) {
				colCountIndex +=2;
			}

			List<WriteCellStyle> writeCellStyleList = Lists.newArrayListWithExpectedSize(16);
			for (int col = 0; col < colCountIndex; col++) {
				Cell cell = dataTableManager.getCell(tag, col);
				CellStyle cellStyleJson = cell.getCellStyle();
				WriteCellStyle cellStyle = new WriteCellStyle();
				if (cellStyleJson != null) {
					JSONObject styleJsonObject = cellStyleJson.getStyleJsonObject();
					String borderBottomColor = cellStyleJson.getBBorderColor();
					String borderTopColor = cellStyleJson.getTBorderColor();
					String borderLeftColor = cellStyleJson.getLBorderColor();
					String borderRightColor = cellStyleJson.getRBorderColor();
					Short borderBottomColorShort = getColorShort(borderBottomColor);
					// A border is drawn only when a color is present and the style JSON also names
					// that side; the line style is always THIN.
					if (borderBottomColorShort != null && styleJsonObject.containsKey("borderBottom")) {
						cellStyle.setBottomBorderColor(borderBottomColorShort);
						cellStyle.setBorderBottom(BorderStyle.THIN);
					}
					Short borderTopColorShort = getColorShort(borderTopColor);
					if (borderTopColorShort != null && styleJsonObject.containsKey("borderTop")) {
						cellStyle.setTopBorderColor(borderTopColorShort);
						cellStyle.setBorderTop(BorderStyle.THIN);
					}
					Short borderLeftColorShort = getColorShort(borderLeftColor);
					if (borderLeftColorShort != null && styleJsonObject.containsKey("borderLeft")) {
						cellStyle.setLeftBorderColor(borderLeftColorShort);
						cellStyle.setBorderLeft(BorderStyle.THIN);
					}
					Short borderRightColorShort = getColorShort(borderRightColor);
					if (borderRightColorShort != null && styleJsonObject.containsKey("borderRight")) {
						cellStyle.setRightBorderColor(borderRightColorShort);
						cellStyle.setBorderRight(BorderStyle.THIN);
					}

					Boolean locked = styleJsonObject.getBoolean("locked");
					// locked is only ever set to true; false or absent leaves the library default.
					if (locked != null && locked) {
						cellStyle.setLocked(locked);
					}

					String font = styleJsonObject.getString("font");
					if (HRStringUtils.isNotEmpty(font)) {
						WriteFont writeFont = new WriteFont();
						writeFont.setFontName(font);
						cellStyle.setWriteFont(writeFont);
					}

					Integer hAlign = styleJsonObject.getInteger("hAlign");
					// Only hAlign 1 is mapped (to CENTER); any other value keeps the default
					// alignment.
					if (hAlign != null && hAlign.equals(1)) {
						cellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
					}

				} else {
					// A null entry keeps the column's slot so lookups by column index stay
					// aligned, and tells setContentCellStyle to leave that cell unstyled.
					cellStyle = null;
				}
				writeCellStyleList.add(cellStyle);
			}
			// Rows from tplStartRow to tplEndRow inclusive go to the template slot; all others go
			// to headOrEndCellStyle under their own index.
			if (tag>=tplStartRow && tag<=tplEndRow) {
				this.tplCellStyle = writeCellStyleList;
			}else {
				headOrEndCellStyle.put(tag, writeCellStyleList);
			}

		}
	}

	@Override
	protected void setContentCellStyle(CellWriteHandlerContext context) {

		WriteCellData<?> firstCellData = context.getFirstCellData();
		if (firstCellData != null) {
			//列索引
			Integer columnIndex = firstCellData.getColumnIndex();
			//行 索引
			Integer rowIndex = firstCellData.getRowIndex();
			// Rows above the template are written at their source index, so they are looked up
			// directly.
			if (rowIndex < tplStartRow){
				List<WriteCellStyle> writeCellStyleList = headOrEndCellStyle.get(rowIndex);
				if (writeCellStyleList != null && columnIndex < writeCellStyleList.size()) {
					WriteCellStyle writeCellStyle = writeCellStyleList.get(columnIndex);
					if (writeCellStyle != null) {
						firstCellData.setWriteCellStyle(writeCellStyle);
					}
				}
			} else if (rowIndex > tplStartRow + totalInsertCount - 1){
				int index = rowIndex - totalInsertCount + tplEndRow - tplStartRow + 1;
				List<WriteCellStyle> writeCellStyleList = headOrEndCellStyle.get(index);
				if (writeCellStyleList != null && columnIndex < writeCellStyleList.size()) {
					WriteCellStyle writeCellStyle = writeCellStyleList.get(columnIndex);
					if (writeCellStyle != null) {
						firstCellData.setWriteCellStyle(writeCellStyle);
					}
				}
			} else {
				// Inserted rows all take the template style; columns beyond the template list are
				// left unstyled.
				if (columnIndex < tplCellStyle.size()) {
					WriteCellStyle writeCellStyle = tplCellStyle.get(columnIndex);
					if (writeCellStyle != null) {
						firstCellData.setWriteCellStyle(writeCellStyle);
					}
				}
			}
		}


	}

	// Parses the hex digits after the first three characters of the color string
	private Short getColorShort(String backColor) {
		if (!HRStringUtils.isEmpty(backColor)) {
			// The remainder must be hex digits or parseInt throws NumberFormatException; the
			// result is narrowed to short, keeping only its low 16 bits.
			int decimal = Integer.parseInt(backColor.substring(3), 16);
			return (short) decimal;
		}
		// Null tells the caller to skip that border entirely.
		return null;
	}
}
