/*
 * Stores and reads the check results kept for one business record in the soehrr_gzxcvalidateres
 * entity. Writing always replaces a record's whole result set: old rows go and new rows are saved
 * in one transaction. Reads either filter one sheet by an inclusive row range, or load everything
 * for the record and group it by sheet and then by row.
 */
package kd.sihc.soehrr.business.domain.gzxc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.collections4.MapUtils;

public class GZXCValidateResultHelper {

    /**
     * Shared service bound to the result entity; every read and write in this class goes through
     * it.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soehrr_gzxcvalidateres");
    private static Log LOG = LogFactory.getLog(GZXCValidateResultHelper.class);

    /**
     * 先删后写
     *
     * @param bizObjType       业务数据的实体编号
     * @param bizObjId         业务数据的ID
     * @param validateResult 薪酬数据校验结果
     */
    public static void updateValidateResult(String bizObjType, Long bizObjId, DynamicObject[] validateResult) {
        // Any empty argument makes the call a silent no-op, so an empty result array never clears
        // the old results.
        if (HRObjectUtils.isEmpty(bizObjType) || HRObjectUtils.isEmpty(bizObjId) || HRObjectUtils.isEmpty(validateResult)) {
            return;
        }
        // TX.required joins the caller's transaction or starts one, so the delete and the save
        // commit or roll back together.
        try (TXHandle handle = TX.required()) {
            try {
                HELPER.deleteByFilter(new QFilter[]{
                        new QFilter("bizobjtype", "=", bizObjType),
                        new QFilter("bizobjid", "=", bizObjId)
                });
                HELPER.save(validateResult);
            } catch (Exception e) {
                // The exception is logged and rethrown, so callers learn that the write failed;
                // the rollback keeps the old rows in place.
                handle.markRollback();
                // 个别错误导致整个数据的事务回滚，要记录日志。
                LOG.error("UpdateValidateResult {} error:{}", bizObjId, e);
                throw e;
            }
        }
    }

    /** 查询校验结果
     *
     * @param bizObjId 业务数据id
     * @param sheetNumber sheet构件编码
     * @param startRow 开始行
     * @param endRow 截至行
     * @return 校验消息集合
     */
    public static DynamicObject[] queryValidateResult(Long bizObjId, String sheetNumber,int startRow, int endRow) {
        // Both row bounds are inclusive: startRow 5 and endRow 7 return results for rows 5, 6 and
        // 7 of that sheet only.
        return HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizobjid", "=", bizObjId),
                new QFilter("form", "=", sheetNumber),
                new QFilter("errorrow", ">=", startRow),
                new QFilter("errorrow", "<=", endRow)
        });
    }

    /**
     * 查询校验结果
     *
     * @param bizObjId 业务数据id
     * @return 校验消息集合 key=sheetNum, value={key=行号, value=校验消息}}
     */
    public static Map<String, Map<Integer, List<DynamicObject>>> queryValidateResult(Long bizObjId) {
        DynamicObject[] validateResult = HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizobjid", "=", bizObjId)
        });

        // Grouping example: results (sheet A, row 3), (A, 3) and (B, 1) give {A={3=[r1, r2]},
        // B={1=[r3]}}.
        Map<String, Map<Integer, List<DynamicObject>>> sheetValidateResMap = new HashMap<>();
        Arrays.asList(validateResult).forEach(gzValidResItem -> {
            String sheetNumber = gzValidResItem.getString("form");
            Integer errorRow = gzValidResItem.getInt("errorrow");
            Map<Integer, List<DynamicObject>> sheetDict = sheetValidateResMap.get(sheetNumber);
            // First hit for a sheet creates its row map with this result as the only entry; later
            // hits add to that map.
            if (MapUtils.isEmpty(sheetDict)) {
                Map<Integer, List<DynamicObject>> dicts = Maps.newHashMapWithExpectedSize(16);
                dicts.put(errorRow, Lists.newArrayList(gzValidResItem));
                sheetValidateResMap.put(sheetNumber, dicts);
            } else {
                // computeIfAbsent creates the list the first time a row number appears in a sheet
                // that is already known.
                List<DynamicObject> dynamicObjects = sheetDict.computeIfAbsent(errorRow, val -> Lists.newArrayListWithExpectedSize(10));
                dynamicObjects.add(gzValidResItem);
            }
        });
        return sheetValidateResMap;
    }
}
