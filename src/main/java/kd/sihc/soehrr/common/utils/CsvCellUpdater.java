/*
 * Writes the cells of an update import into a detail CSV file. Each CSV line is keyed by its
 * unique-sign columns (their values joined by ","), the same key the import gives its rows; a line
 * whose key the import holds gets the imported cells (text made by the getter), every other line
 * is copied as it is. Keys found in the file are removed from the sheet's unmatched keys.
 */
package kd.sihc.soehrr.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.business.extpoint.ICellValueGetter;
import kd.sdk.sihc.soehrr.common.model.rpt.CellContent;
import kd.sdk.sihc.soehrr.common.model.rpt.SheetContent;
import kd.sihc.soehrr.business.domain.largedetail.csv.DetailFileCsvReader;
import kd.sihc.soehrr.business.domain.largedetail.csv.DetailFileCsvWriter;

public final class CsvCellUpdater {

    private static final Character CSV_DELIMITER = ',';

    private CsvCellUpdater() {
    }

    /** Copies src to dest, writing the imported cells into the lines whose unique sign they carry. */
    public static void replaceCellsInCSV(File src, File dest, SheetContent content, ICellValueGetter getter)
            throws IOException {
        List<Integer> uniCols = content.getUniCols();
        Map<String, List<CellContent>> rowContents = content.getRowContents();
        Map<String, Integer> nomatchSigns = content.getNomatchUnisignRowMap();
        try (DetailFileCsvReader reader = new DetailFileCsvReader(new FileInputStream(src), Charset.defaultCharset());
             DetailFileCsvWriter writer = new DetailFileCsvWriter(
                     new OutputStreamWriter(new FileOutputStream(dest), Charset.defaultCharset()), CSV_DELIMITER)) {
            while (reader.readRecord()) {
                String[] values = reader.getValues();
                String uniSign = uniSignOf(values, uniCols);
                List<CellContent> cells = uniSign == null ? null : rowContents.get(uniSign);
                if (cells != null) {
                    for (CellContent cell : cells) {
                        int col = cell.getCol();
                        if (col >= values.length) {
                            values = Arrays.copyOf(values, col + 1);
                        }
                        values[col] = getter == null
                                ? (cell.getValue() == null ? "" : String.valueOf(cell.getValue()))
                                : getter.getCellValue(cell);
                    }
                    nomatchSigns.remove(uniSign);
                }
                writer.writeRecord(values);
            }
        }
    }

    /** The line's unique-sign values joined by ","; null when a sign column is missing or blank. */
    private static String uniSignOf(String[] values, List<Integer> uniCols) {
        if (uniCols == null || uniCols.isEmpty()) {
            return null;
        }
        StringBuilder sign = new StringBuilder();
        for (Integer col : uniCols) {
            if (col >= values.length || values[col] == null || values[col].isEmpty()) {
                return null;
            }
            sign.append(values[col]).append(',');
        }
        return sign.substring(0, sign.length() - 1);
    }
}
