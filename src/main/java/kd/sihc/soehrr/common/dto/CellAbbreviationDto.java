/*
 * Cell-abbreviation setting of a template version (soehrr_rptabbreviation): for cells of the fill
 * area a short name (abbreviation) that summary records carry as their semantics. Entries are the
 * rows of entryentity (row, col, abbreviation).
 */
package kd.sihc.soehrr.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

public class CellAbbreviationDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private List<CellAbbrevEntry> cellAbbrevEntries = new ArrayList<>();

    public CellAbbreviationDto() {
        super();
    }

    /** A new setting (ADD, id 0) from the record the abbreviation dialog returns. */
    public CellAbbreviationDto(DynamicObject data) {
        dyConvert2Dto(data);
        setId(0L);
        setOperate(OperateEnum.ADD);
    }

    @Override
    public String getEntityId() {
        return "soehrr_rptabbreviation";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        cellAbbrevEntries = new ArrayList<>();
        for (DynamicObject entry : dy.getDynamicObjectCollection("entryentity")) {
            Object abbreviation = entry.get("abbreviation");
            String text = abbreviation == null ? null : entry.getLocaleString("abbreviation").getLocaleValue();
            cellAbbrevEntries.add(new CellAbbrevEntry(entry.getInt("row"), entry.getInt("col"), text));
        }
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        entries.clear();
        for (CellAbbrevEntry abbrevEntry : cellAbbrevEntries) {
            DynamicObject entry = entries.addNew();
            entry.set("row", abbrevEntry.getRow());
            entry.set("col", abbrevEntry.getCol());
            entry.set("abbreviation", new LocaleString(abbrevEntry.getAbbreviation()));
        }
    }

    public List<CellAbbrevEntry> getCellAbbrevEntries() {
        return cellAbbrevEntries;
    }

    /** One abbreviated cell: 0-based row and column and its short name. */
    public static class CellAbbrevEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private int row;

        private int col;

        private String abbreviation;

        public CellAbbrevEntry() {
        }

        public CellAbbrevEntry(int row, int col, String abbreviation) {
            this.row = row;
            this.col = col;
            this.abbreviation = abbreviation;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public String getAbbreviation() {
            return abbreviation;
        }
    }
}
