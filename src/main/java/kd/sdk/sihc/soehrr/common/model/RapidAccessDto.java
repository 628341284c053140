/*
 * The quick-fill setting of a template version (soehrr_rapidaccess): the data-source entity and its
 * filter, the data strategy, and the sheet rows (rowentryentity) and columns (colentryentity) with
 * their conditions. The template's type and collect type come with it (from the record, or from
 * the template it references).
 */
package kd.sdk.sihc.soehrr.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.model.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.model.autogetnum.RowDim;

/**
 * Both entry lists start empty, so a no-arg instance can be read or written without null checks
 * before dyConvert2Dto runs.
 */
public class RapidAccessDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private String dataSource;
    private String filterText;
    /**
     * This is held as a primitive long and read with getLong, so an absent strategy shows as 0
     * rather than null.
     */
    private long datastrategy;
    private String rptType;
    private String collectType;
    private List<RowDim> rowDims = new ArrayList<>();
    private List<ColIndex> colIndexs = new ArrayList<>();

    public RapidAccessDto() {
    }

    /** A new setting (ADD) from the record the setting dialog returns. */
    public RapidAccessDto(DynamicObject rapidAccess) {
        // The order of these two calls matters. super.dyConvert2Dto sets the state to QUERY, so
        // ADD must be set afterwards, or the dialog's record would never be stored as a new row.
        dyConvert2Dto(rapidAccess);
        setOperate(OperateEnum.ADD);
    }

    @Override
    public String getEntityId() {
        return "soehrr_rapidaccess";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        this.dataSource = dy.getString("datasource");
        this.filterText = dy.getString("filtercondition");
        this.datastrategy = dy.getLong("datastrategy");
        // The record's own type wins, and the template's type is used only when it is null or
        // empty. For example, rpttype null with reportconfid.rpttype "X" gives "X"; collectType is
        // resolved the same way.
        this.rptType = firstNonEmpty(dy.getString("rpttype"), dy.getString("reportconfid.rpttype"));
        this.collectType = firstNonEmpty(dy.getString("collecttype"), dy.getString("reportconfid.collecttype"));
        // The lists are replaced, not appended to, so reading a record twice leaves one copy of
        // each entry.
        this.rowDims = new ArrayList<>();
        for (DynamicObject row : dy.getDynamicObjectCollection("rowentryentity")) {
            rowDims.add(new RowDim(row.getInt("row"), row.getString("rowcondition")));
        }
        this.colIndexs = new ArrayList<>();
        for (DynamicObject col : dy.getDynamicObjectCollection("colentryentity")) {
            colIndexs.add(new ColIndex(col.getInt("col"), col.getLong("colvalue"), col.getString("colcondition"),
                    col.getString("caltype")));
        }
    }

    /**
     * The result is second whenever first is null or "", even if second is also null or empty.
     */
    private static String firstNonEmpty(String first, String second) {
        return first == null || first.isEmpty() ? second : first;
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        dy.set("datasource", dataSource);
        dy.set("filtercondition", filterText);
        dy.set("datastrategy", datastrategy);
        dy.set("rpttype", rptType);
        dy.set("collecttype", collectType);
        // Entries are appended with addNew, and any entries the row already holds are kept.
        // Writing n row dims therefore adds n entries to whatever is there.
        for (RowDim rowDim : rowDims) {
            // The collection is fetched again on each pass. addNew both creates the entry and
            // attaches it to the row before its fields are set.
            DynamicObject row = dy.getDynamicObjectCollection("rowentryentity").addNew();
            row.set("row", rowDim.getRow());
            row.set("rowcondition", rowDim.getRowCondition());
        }
        for (ColIndex colIndex : colIndexs) {
            DynamicObject col = dy.getDynamicObjectCollection("colentryentity").addNew();
            col.set("col", colIndex.getCol());
            col.set("colvalue", colIndex.getColValue());
            col.set("colcondition", colIndex.getColCondition());
            col.set("caltype", colIndex.getCalType());
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getFilterText() {
        return filterText;
    }

    public long getDatastrategy() {
        return datastrategy;
    }

    /**
     * The text is turned into the enum on every call, and the stored value is not checked.
     */
    public RptTypeEnum getRptTypeEnum() {
        return RptTypeEnum.getByType(rptType);
    }

    public CollectTypeEnum getCollectTypeEnum() {
        return CollectTypeEnum.getByType(collectType);
    }

    /**
     * The live list is returned, so a change made through it is written by the next dto2Dy.
     */
    public List<RowDim> getRowDims() {
        return rowDims;
    }

    public List<ColIndex> getColIndexs() {
        return colIndexs;
    }
}
