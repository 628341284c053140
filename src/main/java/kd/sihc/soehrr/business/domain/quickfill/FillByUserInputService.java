/*
 * Records which spreadsheet cells a user typed into, in the soehrr_fillbyuserinput entity.
 * saveOrUpdate changes only the sheet cache: for each incoming record it marks any live cached
 * record at the same row and column DELETE, adds the new one as ADD, and writes the cache back to
 * the view. The query methods read stored records by fill task and sheet, and delete removes every
 * record of one fill task.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;

/**
 * 用户输入记录service
 */
public class FillByUserInputService {

    private static final HRBaseServiceHelper SOEHRR_FILLBYUSERINPUT = new HRBaseServiceHelper("soehrr_fillbyuserinput");

    /**
     * Every obj must belong to the sheet named by the first one's sheetcombo, since only that
     * sheet's invoker is used; null or empty input does nothing.
     */
    public void saveOrUpdate(List<DynamicObject> objs, SpreadModelParam spreadModelParam) {
        if (HRCollUtil.isEmpty(objs)) {
            return;
        }
        List<UserInputRecordDto> userInputRecordDtos = Lists.newArrayListWithCapacity(objs.size());
        String sheetName = objs.get(0).getString("sheetcombo");
        CacheObjInvoker invokerByName = spreadModelParam.getSheetManager().getInvokerByName(sheetName);
        List<UserInputRecordDto> allEnableByEntityId = invokerByName.getAllEnableByEntityId("soehrr_fillbyuserinput");
        for (DynamicObject obj : objs) {
            UserInputRecordDto userInputRecordDto = new UserInputRecordDto();
            userInputRecordDto.dyConvert2Dto(obj);
            // Matches cached records at the same cell not yet marked DELETE; e.g. input at row 3,
            // col 4 flags an earlier live record at 3,4, so one live record per cell remains.
            List<UserInputRecordDto> collect = allEnableByEntityId.stream().filter(all -> {
                return all.getRow() == userInputRecordDto.getRow() && all.getCol() == userInputRecordDto.getCol() && all.getOperate() != OperateEnum.DELETE;
            }).collect(Collectors.toList());
            for (UserInputRecordDto inputRecordDto : collect) {
                inputRecordDto.setOperate(OperateEnum.DELETE);
            }
            userInputRecordDto.setOperate(OperateEnum.ADD);
            userInputRecordDtos.add(userInputRecordDto);
        }
        invokerByName.setCacheDtoList(userInputRecordDtos);
        // Writes the changed sheet cache back to the view after all DTOs are queued.
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * Returns row and column of every stored input for one task and sheet as Cells, or a new empty
     * list when none exist; values are not loaded.
     */
    public List<Cell> getCurrentSheetCell(long fillTaskId, String sheetNumber) {
        DynamicObject[] query = SOEHRR_FILLBYUSERINPUT
                .query("r,c",
                        new QFilter("filltaskid", "=", fillTaskId)
                                .and("sheetcombo", "=", sheetNumber)
                                .toArray());
        if (HRArrayUtils.isNotEmpty(query)) {
            List<Cell> result = Lists.newArrayListWithCapacity(query.length);
            for (DynamicObject obj : query) {
                Cell cell = new Cell();
                int row = obj.getInt("r");
                int col = obj.getInt("c");
                cell.setRowAndCol(row, col);
                result.add(cell);
            }
            return result;
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * True when any of the given tasks has a stored input at exactly this sheet, row and col.
     */
    public Boolean hasUpdateCell(List<Long> fillTaskIds, String sheetNumber, int row, int col) {
        return SOEHRR_FILLBYUSERINPUT.isExists(new QFilter("filltaskid", "in", fillTaskIds)
                .and("sheetcombo", "=", sheetNumber)
                .and("r", "=", row)
                .and("c", "=", col)
                .toArray());
    }

    /**
     * Loads every stored input of one task across all sheets, including value v and sheet.
     */
    public DynamicObject[] getCurrentSheetCell(long fillTaskId) {
        return SOEHRR_FILLBYUSERINPUT
                .query("r,c,v,sheetcombo,filltaskid",
                        new QFilter("filltaskid", "=", fillTaskId).toArray());
    }

    /**
     * Removes the task's stored inputs on all sheets.
     */
    public void delete(long fillTaskId) {
        SOEHRR_FILLBYUSERINPUT.deleteByFilter(new QFilter("filltaskid","=",fillTaskId).toArray());
    }
}
