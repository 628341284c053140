/*
 * Turns one queried row into a display row for the detail view. For each column condition it looks
 * up the entity property of the column's field and writes a readable value into that column's
 * slot. Entity metadata is loaded once in the constructor, from the page number, and reused for
 * every row.
 */
package kd.sihc.soehrr.business.calculate.algo.func;

import java.util.List;
import java.util.Optional;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;

public class DetailResultMapFunc extends MapFunction {
    private final CalculateInfo calculateInfo;
    private final RowMeta rowMeta;
    private final DataEntityPropertyCollection properties;
    public DetailResultMapFunc(CalculateInfo calculateInfo, RowMeta rowMeta) {
        this.calculateInfo=calculateInfo;
        this.rowMeta=rowMeta;
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(this.calculateInfo.getPageNumber());
        // The property collection is kept so map() can find each field's type by name without
        // loading metadata again for every row.
        properties=mainEntityType.getProperties();
    }

    @Override
    public Object[] map(Row row) {
        // Slots for columns that receive no value below stay null.
        Object[]result=new Object[this.rowMeta.getFields().length];
        List<ColConditionDto> colList=this.calculateInfo.getColList();
        for (ColConditionDto colConditionDto : colList) {
            String colKey=colConditionDto.getColKey();
            String fieldName=colConditionDto.getColValue();
            int fileIndex=this.rowMeta.getFieldIndex(colKey);
            IDataEntityProperty property= (IDataEntityProperty) properties.get(fieldName);
            // A combo field shows the localized name of the item whose stored value equals the
            // row's value. If no item matches, the slot stays null.
            if( property instanceof ComboProp){
                String val=row.getString(fieldName);
                Optional<ValueMapItem> first=((ComboProp) property).getComboItems().stream().filter(combo -> HRStringUtils.equals(combo.getValue(), val)).findFirst();
                first.ifPresent(valueMapItem -> result[fileIndex] = valueMapItem.getName().getLocaleValue());
            }else if (property instanceof BooleanProp){
                Boolean aBoolean=row.getBoolean(fieldName);
                if (aBoolean!=null)
                result[fileIndex]=aBoolean?ResManager.loadKDString("是","DetailResultMapFunc_0","sihc-soehrr-business",new Object[0]):
                                   ResManager.loadKDString("否","DetailResultMapFunc_1","sihc-soehrr-business",new Object[0]);
            }else {
                //需要判空
                Object val=row.get(fieldName);
                // Any other field is copied as is, and a null value leaves the slot unset.
                if (val!=null)
                    result[fileIndex]= val;
            }

        }
        return result;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
