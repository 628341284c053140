/*
 * Extension point of the large-detail import: may change, in place, the lines of one sheet before
 * they are written to the task's CSV file.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import java.util.List;

public interface IAsyncImpExcelUpdDataService {

    void beforeWriteFileData(long taskId, String sheetNumber, List<String[]> lines, String entityId);
}
