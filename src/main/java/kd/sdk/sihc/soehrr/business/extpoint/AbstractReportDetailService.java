/*
 * How one kind of detail data is fetched for a fill task (extension point; GZP, GZXP and GZXO
 * extend it): which main data (employees, units) is in scope, the placeholder rows saved for it,
 * the source rows fetched per batch, and which source row is the main one when several match.
 * The source columns read are "id" (the main-data id rows are matched on) and the source side of
 * the configured field mapping, with the service's own mappings added.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;

public abstract class AbstractReportDetailService {

    private static final int SAVE_DATA_BATCH_COUNT = 1000;

    protected final MtDetailConfig mtDetailConfig;

    protected AbstractReportDetailService(MtDetailConfig mtDetailConfig) {
        this.mtDetailConfig = mtDetailConfig;
    }

    /** The property of a detail row that holds its main-data id. */
    public abstract String getMainDataProperty();

    /** Ids of the main data in scope of the fill task. */
    public abstract List<Long> queryMainDataId();

    /** Saves one waiting detail row (status "A") per main-data id. */
    public abstract void saveMainDataId(List<Long> mainDataIds);

    /** The source rows of one batch of main data; null when there is nothing to fetch. */
    public abstract DataSet queryData(List<Long> mainDataIds);

    /** The main row among several source rows of one main datum. */
    public abstract Row getMainRowByGzDataList(List<Row> rows);

    /**
     * Hook run on the filled rows after conversion, before they are saved; the rows need nothing
     * more by default.
     */
    public void updateMainData(DynamicObject[] rows) {
        // Default: the filled rows are saved as converted.
    }

    /** The source columns to select: "id" and the source side of the field mapping. */
    public Iterable<String> getQueryConfigFields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        Map<String, String> fieldMapping = mtDetailConfig.getFieldMapping();
        if (fieldMapping != null) {
            addServiceFieldMappingBeforeInDB(fieldMapping);
            fields.addAll(fieldMapping.keySet());
        }
        return fields;
    }

    /** Hook adding service-specific mappings (source column to detail property); none by default. */
    public void addServiceFieldMappingBeforeInDB(Map<String, String> fieldMapping) {
        // Default: the configured mapping is used as it is.
    }

    /** Rows per page when waiting rows are made up. */
    public int getSaveDataBatchCount() {
        return SAVE_DATA_BATCH_COUNT;
    }
}
