/*
 * Stores in "soehrr_ftlinktable" which fill tasks quote which other fill tasks, with a level per
 * link. Saving a summary report's quote rewrites all links of the quoting task. Each task listed
 * in the report gets level 1, and every stored link of those tasks is copied one level deeper.
 * Each quoting task therefore holds its whole quoted chain as flat rows. The lookups read these
 * rows back, falling back to the given ids when no links exist, and lastStageQuoteFillTasks first
 * separates tasks without a hatch solution, which are returned as they are.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务之间的关系索引 <br>
 * 引用关系按层级存储
 */
public class FillTaskLinkTableHelper {

    private static final Log LOG = LogFactory.getLog(FillTaskLinkTableHelper.class);

    /**
     * Single shared helper for the link entity, used for every load, delete and save here.
     */
    private static HRBaseServiceHelper FTLT_HELPER = new HRBaseServiceHelper("soehrr_ftlinktable");

    /**
     * 为 汇总填报任务 保存 对 明细填报任务 的引用关系记录
     *
     * @param srcFillTaskId 引用方填报任务ID
     * @param sumReport     汇总表
     */
    public static void saveFillTaskQuoteLink(long srcFillTaskId, DynamicObject sumReport) {
        // A null report leaves the existing links untouched.
        if (sumReport == null) {
            return;
        }
        DynamicObjectCollection fillTaskCollection = sumReport.getDynamicObjectCollection("entryentity");

        LOG.info("FillTask {} quote SumReport {} 's {} filltask", srcFillTaskId, sumReport.getLong("id"), fillTaskCollection.size());

        List<Long> fillTaskIds = new ArrayList<>(fillTaskCollection.size());
        // Each entry's "filltask" is read as a string and parsed, so it must hold a numeric id.
        fillTaskCollection.forEach(filltask -> fillTaskIds.add(Long.valueOf(filltask.getString("filltask"))));
        DynamicObject[] quotedFillTasks = FTLT_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("filltaskid", "in", fillTaskIds)}
        );
        List<DynamicObject> insertFtLink = new ArrayList<>(fillTaskIds.size() + quotedFillTasks.length);
        // 一级引用
        fillTaskIds.forEach(filltaskId -> addLinkNode(insertFtLink, srcFillTaskId, filltaskId, 1));
        // 被引用任务自身的引用关系要继承,层级加一
        Arrays.asList(quotedFillTasks).forEach(link ->
                addLinkNode(insertFtLink, srcFillTaskId, link.getLong("quotedfilltaskid"), link.getInt("quotelevel") + 1)
        );
        // 更新引用数据前,清除原有的引用
        FTLT_HELPER.deleteByFilter(new QFilter[]{new QFilter("filltaskid", "=", srcFillTaskId)});

        LOG.info("FillTask {} quote SumReport {} ,save {} linknode", srcFillTaskId, sumReport.getLong("id"), insertFtLink.size());
        FTLT_HELPER.save(insertFtLink.toArray(new DynamicObject[0]));
    }

    private static void addLinkNode(List<DynamicObject> insertFtLink, long filltaskId, long quotedFilltaskId, int level) {
        final DynamicObject obj = FTLT_HELPER.generateEmptyDynamicObject();
        obj.set("filltaskid", filltaskId);
        obj.set("quotedfilltaskid", quotedFilltaskId);
        obj.set("quotelevel", level);
        // Each row is stamped with the current time in milliseconds.
        obj.set("quotetime", System.currentTimeMillis());
        insertFtLink.add(obj);
    }

    /**
     * 取得填报任务引用的填报任务,如果该任务未引用其他任务,则返回传入的ID
     *
     * @param filltaskId 提供的填报任务ID
     * @return 被引用填报任务列表
     */
    public static List<Long> lastStageQuotedFillTask(long filltaskId) {
        List<Long> filltaskIds = new ArrayList<>();
        DynamicObject[] quotedFillTasks = FTLT_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("filltaskid", "=", filltaskId)}
        );

        if (quotedFillTasks.length == 0) {
            // 没有被引用的任务,用自身的数据代替即可
            filltaskIds.add(filltaskId);
        } else {
            // Returns quoted ids from every level, not only the deepest one. The same id can
            // appear twice if it is reached by two paths.
            Arrays.asList(quotedFillTasks).forEach(link -> filltaskIds.add(Long.valueOf(link.getLong("quotedfilltaskid"))));
        }
        LOG.info("FillTask {} quote {} tasks", filltaskId, filltaskIds.size());
        return filltaskIds;
    }

    /**
     * 取得填报任务引用的填报任务,如果这些任务未引用其他任务,则返回传入的ID
     *
     * @param filltaskIdList 提供的填报任务列表
     * @return 被引用填报任务列表
     */
    public static List<Long> lastStageQuotedFillTask(List<Long> filltaskIdList) {
        if (CollectionUtils.isEmpty(filltaskIdList)) {
            return Collections.emptyList();
        }
        List<Long> filltaskIds = new ArrayList<>();
        DynamicObject[] quotedFillTasks = FTLT_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("filltaskid", "in", filltaskIdList)}
        );

        // Each given id without links falls back to itself. Given [1,2] where only 1
        // quotes 5, the result is [5,2].
        if (quotedFillTasks.length == 0) {
            // 没有被引用的任务,用自身的数据代替即可
            filltaskIds.addAll(filltaskIdList);
        } else {
            Arrays.asList(quotedFillTasks).forEach(link -> filltaskIds.add(Long.valueOf(link.getLong("quotedfilltaskid"))));
            filltaskIdList.stream().filter(id -> Arrays.stream(quotedFillTasks)
                    .noneMatch(link -> Long.valueOf(link.getLong("filltaskid")).equals(id))).forEach(filltaskIds::add);
        }
        LOG.info("FillTask {} quote {} tasks", filltaskIdList, filltaskIds.size());
        return filltaskIds;
    }

    /**
     * 取得待刷新的填报任务清单
     */
    public static List<Long> lastStageQuoteFillTasks(List<Long> filltaskIdList) {
        if (CollectionUtils.isEmpty(filltaskIdList)) {
            return Collections.emptyList();
        }
        // 直投和代投，取得ftid根据直投代投标识，分别处理
        DynamicObject[] fillTaskDyn = FillTaskService.ins().query("hatchsolution", new QFilter("id", "in", filltaskIdList).toArray());

        List<Long> returnList = new ArrayList<>(16);
        List<Long> hatchList = new ArrayList<>(filltaskIdList.size());
        // 直投的任务，返回直投id本身
        for (DynamicObject dyn : fillTaskDyn) {
            // A hatchsolution of 0 marks a direct task, so its own id is returned. Given [1,2]
            // where 1 is direct and 2 quotes 7 and 8, the result is [1,7,8].
            if (dyn.getLong("hatchsolution") == 0) {
                returnList.add(dyn.getLong("id"));
            } else {
                hatchList.add(dyn.getLong("id"));
            }
        }
        // 代投取其引用的填报任务
        returnList.addAll(lastStageQuotedFillTask(hatchList));

        LOG.info("lastStageQuoteFillTasks FillTask {} quote {} tasks", filltaskIdList, returnList);
        return returnList;
    }
}
