/*
 * Service for the soehrr_datastrategy entity that resolves data strategies and the detail
 * edit-only flag through the report and rapid-access entities. Both paths go from a fill task to
 * its reports, from each report's repentryid to rapid-access rows, and from there to strategies or
 * the editonlyindetails flag. isEditOnlyInDetails caches one map of template number to flag per
 * fill task in the soehrr app cache as JSON. It loads that map under a per-task lock so that
 * concurrent misses query the database once, and invalidateEditOnlyCache drops the entry so the
 * next call reloads it.
 */
package kd.sihc.soehrr.business.domain.sysstrategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * soehrr_datastrategy  数据策略
 */
public class DataStrategyService extends HRBaseServiceHelper {

    /**
     * Private, so the instance returned by ins() is the only one; it binds the base helper to
     * soehrr_datastrategy.
     */
    private DataStrategyService() {
        super("soehrr_datastrategy");
    }

    /**
     * 快速访问
     */
    private static final HRBaseServiceHelper RAPIDACESS_REPOSITORY = HRBaseServiceHelper.create("soehrr_rapidaccess");
    /**
     * 报表实例
     */
    private static final HRBaseServiceHelper REPORT_REPOSITORY = HRBaseServiceHelper.create("soehrr_report");
    /**
     * 数据策略
     */
    private static final HRBaseServiceHelper DATASTRATEGY_REPOSITORY = HRBaseServiceHelper.create("soehrr_datastrategy");

    /**
     * 明细仅可编辑策略信息缓存key前缀（按填报任务隔离）
     */
    private static final String CACHE_KEY_PREFIX = "EDITONLY_";
    /**
     * 明细仅可编辑缓存过期时间：3000秒
     */
    private static final int CACHE_EXPIRE_SECONDS = 3000;

    /**
     * The holder class is initialised on the first call to ins(), and class initialisation creates
     * the instance exactly once.
     */
    private static class Instance {
        private static final DataStrategyService INSTANCE = new DataStrategyService();
    }

    public static DataStrategyService ins() {
        return Instance.INSTANCE;
    }

    /**
     * 获取数据策略
     *
     * @param dataStrategyIds 策略id
     * @param fields          要查询的字段
     * @return 数据策略
     */
    public DynamicObject[] getDataStrategyByIds(List<Long> dataStrategyIds, String... fields) {
        // Field names are joined with commas, e.g. name and number become name,number; when none
        // are given, the filter-only query overload is used.
        QFilter idFilter = new QFilter("id", "in", dataStrategyIds);
        if (HRArrayUtils.isNotEmpty(fields)) {
            return super.query(String.join(",", fields), idFilter.toArray());
        }
        return super.query(idFilter.toArray());
    }

    /**
     * 批量查数据策略
     *
     * @param fillTaskDOArr 填报任务
     * @return key是填报任务id，value是其数据策略
     */
    public Map<Long, List<DynamicObject>> queryDataStrategy(DynamicObject[] fillTaskDOArr) {
        // Sized for every fill task, but entries are added only if at least one report exists.
        Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(fillTaskDOArr.length);
        // One query fetches the reports of all fill tasks, and filltask is read back so each
        // report can be matched to its task below.
        DynamicObject[] reportDOArr = REPORT_REPOSITORY.query("repentryid,filltask", new QFilter[]{new QFilter("filltask", "in", Arrays.stream(fillTaskDOArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList()))});

        List<Long> repentryIdList = Arrays.stream(reportDOArr).map(report -> report.getLong("repentryid")).collect(Collectors.toList());
        // If no task has a report, the map is returned with no entries at all rather than with an
        // empty list per task.
        if (CollectionUtils.isEmpty(repentryIdList)) {
            return result;
        }
        // Rapid-access rows link each report entry to a data strategy, and every strategy they
        // reference is then loaded in one call, so the loop below only filters in memory.
        DynamicObject[] rapidAccessDOArr = RAPIDACESS_REPOSITORY.query("datastrategy,repentryid", new QFilter[]{new QFilter("repentryid", "in", repentryIdList)});

        // 所有数据策略
        DynamicObject[] dataStrategyDOArr = DATASTRATEGY_REPOSITORY.loadDynamicObjectArray(
                Arrays.stream(rapidAccessDOArr).map(dy -> dy.getLong("datastrategy.id")).toArray()
        );

        // Every fill task gets an entry, possibly an empty list, so any task passed in can be
        // looked up.
        for (DynamicObject fillTaskDO : fillTaskDOArr) {
            List<DynamicObject> dataStrategyDOList = new ArrayList<>(10);
            result.put(fillTaskDO.getLong("id"), dataStrategyDOList);

            // Example: task 7 with reports of repentryid 100 and 101 keeps the rapid-access rows
            // for those two ids, and their strategy ids select from the loaded strategies.
            List<Long> currRepentryIdList = Arrays.stream(reportDOArr)
                    .filter(report -> Objects.equals(report.getLong("filltask"), fillTaskDO.getLong("id")))
                    .map(report -> report.getLong("repentryid"))
                    .collect(Collectors.toList());

            List<Long> currDataStrategyIdList = Arrays.stream(rapidAccessDOArr)
                    .filter(rapidAccessDO -> currRepentryIdList.contains(rapidAccessDO.getLong("repentryid")))
                    .map(rapidAccessDO -> rapidAccessDO.getLong("datastrategy.id"))
                    .collect(Collectors.toList());

            // Filtering walks the loaded strategy array rather than the id list, so repeated ids
            // in currDataStrategyIdList do not multiply entries, and distinct then drops repeated
            // equal objects.
            dataStrategyDOList.addAll(
                    Arrays.stream(dataStrategyDOArr)
                            .filter(dataStrategyDO -> currDataStrategyIdList.contains(dataStrategyDO.getLong("id")))
                            .distinct()
                            .collect(Collectors.toList())
            );
        }

        return result;
    }

    // ========================= 明细仅可编辑校验相关 =========================

    /**
     * 查询当前填报任务下勾选了明细仅可编辑的报表模板，返回对应的名称
     *
     * @param fillTaskId 填报任务id
     * @param tplNumbers 报表模板编码集合
     * @return Map，key是模板编码，value是模板名称
     */
    public Map<String, String> getEditOnlyInDetailsRptNames(Long fillTaskId, Set<String> tplNumbers) {
        // Null or empty template numbers return an immutable empty map without querying.
        if (tplNumbers == null || tplNumbers.isEmpty()) {
            return Collections.emptyMap();
        }
        // 根据填报任务查相关报表
        DynamicObject[] reportDOArr = REPORT_REPOSITORY.query("rpttpl.id,rpttpl.number,rpttpl.name,repentryid",
                new QFilter("rpttpl.number", "in", new ArrayList<>(tplNumbers))
                        .and("filltask", "=", fillTaskId).toArray());
        // If the task has no report for these templates, none of them can be edit-only.
        if (HRArrayUtils.isEmpty(reportDOArr)) {
            return Collections.emptyMap();
        }
        // Maps each report entry to its template number and name; if two reports share a
        // repentryid, the later one wins.
        Map<Long, String[]> repEntryToTpl = new HashMap<>(reportDOArr.length);
        for (DynamicObject report : reportDOArr) {
            long repEntryId = report.getLong("repentryid");
            String tplNumber = report.getString("rpttpl.number");
            String tplName = report.getString("rpttpl.name");
            repEntryToTpl.put(repEntryId, new String[]{tplNumber, tplName});
        }
        // 查快速访问策略，保留editonlyindetails=1的
        DynamicObject[] rapidAccessArr = RAPIDACESS_REPOSITORY.query("editonlyindetails,repentryid",
                new QFilter("repentryid", "in", new ArrayList<>(repEntryToTpl.keySet())).toArray());
        if (HRArrayUtils.isEmpty(rapidAccessArr)) {
            return Collections.emptyMap();
        }
        // A LinkedHashMap keeps templates in the order their rapid-access rows come back; a
        // template with several true rows is put repeatedly under the same key.
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject rapidAccess : rapidAccessArr) {
            // Only rows flagged true count, so a template with any true row is included even if
            // its other rows are false.
            if (rapidAccess.getBoolean("editonlyindetails")) {
                long repEntryId = rapidAccess.getLong("repentryid");
                String[] tplInfo = repEntryToTpl.get(repEntryId);
                if (tplInfo != null) {
                    result.put(tplInfo[0], tplInfo[1]);
                }
            }
        }
        return result;
    }

    /**
     * 本地锁：同一 fillTaskId 只允许一个线程执行缓存加载逻辑，避免缓存击穿。
     */
    private static final ConcurrentMap<Long, Object> LOAD_LOCKS
            = new ConcurrentHashMap<>();

    /**
     * 查询指定模板在明细录入界面是否为仅可编辑（明细仅可编辑=true）。
     * 内部缓存：按填报任务 fillTaskId 缓存整批模板的策略结果，避免重复查表。
     * 并发场景下使用双重检查锁 + 按 fillTaskId 加锁，保证同一任务只有一个线程执行 DB 查询。
     *
     * @param fillTaskId 填报任务id
     * @param tplNumber  模板编码
     * @return true=仅可编辑
     */
    public boolean isEditOnlyInDetails(Long fillTaskId, String tplNumber) {
        // Example: fill task 42 uses the key EDITONLY_42 in the soehrr app cache, and its value is
        // the JSON of a map such as {RPT01:true}.
        IHRAppCache cache = HRAppCache.get("soehrr");
        String cacheKey = CACHE_KEY_PREFIX + fillTaskId;
        // 1. 先尝试读取缓存（快速路径，无锁）
        Map<String, Boolean> tplMap;
        String jsonStr = cache.get(cacheKey, String.class);
        // A hit is parsed without locking; an empty or missing string counts as a miss.
        if (HRStringUtils.isNotEmpty(jsonStr)) {
            tplMap = JSON.parseObject(jsonStr, new TypeReference<Map<String, Boolean>>() {
            }, new Feature[0]);
        } else {
            // 2. 缓存未命中 -> 加锁重检+加载（双重检查锁）
            tplMap = loadEditOnlyMapWithLock(fillTaskId, cache, cacheKey);
        }
        // A template that is not in the map, e.g. one with no report in this task, is reported as
        // not edit-only.
        Boolean editOnly = tplMap.getOrDefault(tplNumber, false);
        return Boolean.TRUE.equals(editOnly);
    }

    /**
     * 双重检查锁 + 按 fillTaskId 加锁，保证同一任务只有一个线程执行 loadEditOnlyMapByFillTask。
     */
    private Map<String, Boolean> loadEditOnlyMapWithLock(Long fillTaskId, IHRAppCache cache, String cacheKey) {
        // Threads that miss on the same task share one lock object while it is in the map, so only
        // one of them runs the database load at a time.
        Object lock = LOAD_LOCKS.computeIfAbsent(fillTaskId, k -> new Object());
        try {
            synchronized (lock) {
                // 再次检查缓存（可能另一个线程已完成加载）
                String jsonStr = cache.get(cacheKey, String.class);
                // The second check lets a thread that waited on the lock reuse the map the first
                // holder just cached instead of querying again.
                if (HRStringUtils.isNotEmpty(jsonStr)) {
                    return JSON.parseObject(jsonStr, new TypeReference<Map<String, Boolean>>() {
                    }, new Feature[0]);
                }
                // 执行 DB 查询
                Map<String, Boolean> tplMap = loadEditOnlyMapByFillTask(fillTaskId);
                // 有数据则缓存
                if (!tplMap.isEmpty()) {
                    // Empty maps are not cached, so a task without reports is queried again on
                    // every call.
                    cache.put(cacheKey, JSON.toJSONString(tplMap), CACHE_EXPIRE_SECONDS);
                }
                return tplMap;
            }
        } finally {
            // The two-argument remove drops the lock only if it is still the one this thread used,
            // which keeps the map from holding one entry per task ever loaded.
            LOAD_LOCKS.remove(fillTaskId, lock);
        }
    }

    /**
     * 加载指定填报任务下所有报表实例对应模板的editonlyindetails映射。
     *
     * @param fillTaskId 填报任务id
     * @return Map，key是模板编码，value是editonlyindetails
     */
    private Map<String, Boolean> loadEditOnlyMapByFillTask(Long fillTaskId) {
        // 先查报表实例及其模板编码
        DynamicObject[] reportDOArr = REPORT_REPOSITORY.query("rpttpl.number,repentryid",
                new QFilter("filltask", "=", fillTaskId).toArray());
        // A task with no reports yields an immutable empty map, which the caller then does not
        // cache.
        if (HRArrayUtils.isEmpty(reportDOArr)) {
            return Collections.emptyMap();
        }
        // Map<repentryid, 模板number>
        Map<Long, String> repEntryToTplNumber = new HashMap<>(reportDOArr.length);
        Map<String, Boolean> result = new HashMap<>(reportDOArr.length);
        // Every template in the task starts as false, so it has a definite entry even without a
        // rapid-access row.
        for (DynamicObject report : reportDOArr) {
            String tplNumber = report.getString("rpttpl.number");
            repEntryToTplNumber.put(report.getLong("repentryid"), tplNumber);
            if (HRStringUtils.isNotEmpty(tplNumber)) {
                result.putIfAbsent(tplNumber, false);
            }
        }
        // 查快速访问策略的editonlyindetails
        DynamicObject[] rapidAccessArr = RAPIDACESS_REPOSITORY.query("editonlyindetails,repentryid",
                new QFilter("repentryid", "in", new ArrayList<>(repEntryToTplNumber.keySet())).toArray());
        if (HRArrayUtils.isNotEmpty(rapidAccessArr)) {
            for (DynamicObject rapidAccess : rapidAccessArr) {
                long repEntryId = rapidAccess.getLong("repentryid");
                String number = repEntryToTplNumber.get(repEntryId);
                // Example: a template whose report entries have rapid-access rows false and true
                // merges to false OR true, which is true.
                if (number != null) {
                    // A null flag is treated as false before getBoolean is called.
                    boolean editOnly = rapidAccess.get("editonlyindetails") != null
                            && rapidAccess.getBoolean("editonlyindetails");
                    // 多策略OR取并集：任一策略为true则整体为true
                    result.merge(number, editOnly, Boolean::logicalOr);
                }
            }
        }
        return result;
    }

    /**
     * 清除指定 fillTaskId 的明细仅可编辑缓存。
     *
     * @param fillTaskId 填报任务id
     */
    public void invalidateEditOnlyCache(Long fillTaskId) {
        IHRAppCache cache = HRAppCache.get("soehrr");
        // Dropping the entry forces the next isEditOnlyInDetails call for this task to reload from
        // the database; taking the task's lock first waits for a load in progress to finish its put,
        // so that put cannot land after the removal.
        Object lock = LOAD_LOCKS.computeIfAbsent(fillTaskId, k -> new Object());
        try {
            synchronized (lock) {
                cache.remove(CACHE_KEY_PREFIX + fillTaskId);
            }
        } finally {
            LOAD_LOCKS.remove(fillTaskId, lock);
        }
    }

}
