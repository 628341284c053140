/*
 * Extension point of quick fill: formats the values taken from a data source before they are
 * written into the sheet or the large-detail file.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import java.util.List;

import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;

public interface IAutoFillFormatDataService {

    /** The text written for one value of the data-source field; may be null. */
    String autoFillFormatData(Object value, String fieldNumber);

    /** Edits, in place, the rows of a large-detail quick fill before they are written. */
    void bigDetailAutoFillFormatData(List<List<String>> rows, RapidAccessDto rapidAccessDto);
}
