/*
 * Turns a value read from an uploaded workbook into the text written into a detail CSV file.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import kd.sdk.sihc.soehrr.common.model.rpt.CellContent;

public interface ICellValueGetter {

    String getCellValue(CellContent cellContent);
}
