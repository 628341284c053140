/*
 * What an uploaded workbook holds for one sheet of a detail summary: whether the sheet is still
 * the template, the unique-sign columns, the row errors, and per unique sign (the unique-sign
 * values joined by ",") the cells to write. Every sign starts in getNomatchUnisignRowMap with its
 * workbook row; the CSV update removes the signs it finds in a file, so what is left at the end
 * matched no detail row. The sheet number the caller passes is not kept: the caller files the
 * content under it.
 */
package kd.sdk.sihc.soehrr.common.model.rpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SheetContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Integer> uniCols;
    private boolean validTpl = true;
    private final Map<Integer, String> errors = new LinkedHashMap<>();
    private final Map<String, List<CellContent>> rowContents = new LinkedHashMap<>();
    private final Map<String, Integer> nomatchUnisignRowMap = new LinkedHashMap<>();

    public SheetContent(String sheetNumber, List<Integer> uniCols) {
        this.uniCols = uniCols;
    }

    public List<Integer> getUniCols() {
        return uniCols;
    }

    public boolean isValidTpl() {
        return validTpl;
    }

    public void setValidTpl(boolean validTpl) {
        this.validTpl = validTpl;
    }

    /** Records the error of a workbook row (1-based). */
    public void addError(int row, String msg) {
        errors.put(row, msg);
    }

    public Map<Integer, String> getErrors() {
        return errors;
    }

    /** Adds a cell to the row with the unique sign; the sign waits for a match from this row on. */
    public void addRowContent(int row, String uniSign, CellContent cellContent) {
        rowContents.computeIfAbsent(uniSign, key -> new ArrayList<>()).add(cellContent);
        nomatchUnisignRowMap.putIfAbsent(uniSign, row);
    }

    /** The cells to write by unique sign. */
    public Map<String, List<CellContent>> getRowContents() {
        return rowContents;
    }

    public Map<String, Integer> getNomatchUnisignRowMap() {
        return nomatchUnisignRowMap;
    }
}
