/*
 * Loads fill-unit plan records from soehrr_fillunitplan and returns either whole plans or their
 * "entryentity" rows, which hold per-executing-unit settings such as exeunit and msgnotifyrole.
 * Every query requires enable "1" and scene "A", and most also require status "C". The
 * getConfigMsgNotifier overloads and queryInsteadunits flatten the entry rows into maps, keyed by
 * exeunit id or by "disunitId_exeunitId", so callers can look up one unit's settings.
 * getMsgNotifiersByPlan takes one such entry and turns its role into employee records.
 * getPermRoleF7 builds the perm_role picker used to choose that role. Both helpers are static and
 * shared by all instances.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.external.DisUnitPlanExternalService;

/**
 * 数据填报单位方案查询服务
 *
 */
public class FillUnitPalnQueryService {
    private final static HRBaseServiceHelper FILLUNITPLAN_HELPER = new HRBaseServiceHelper("soehrr_fillunitplan");
    private final static HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");
    /**
     * 根据填报分类查询填报单位方案
     */
    public DynamicObject[] queryFillUnitPlanByRptClsId(Long rptClsId) {
        // Matches plans whose multi-valued reportclassify contains rptClsId.
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("reportclassify.fbasedataid_id", "=",rptClsId)
                        .and("enable" , "=" , "1")
                        .and("status" , "=" , "C")
                        .and("scene" , "=" , "A")
                        .toArray());
    }

    /**跟据指定组织查出指定报表执行组织下的填报单位*/
    public DynamicObject[] queryFillUnitPlan(Long disunitId) {
        // This single-disunit lookup has no status condition, so it returns plans whatever their
        // status.
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", "=",disunitId)
                        .and("enable" , "=" , "1")
                        .and("scene" , "=" , "A")
                        .toArray());
    }
    /**
     * Batch form of the lookup above, with the same conditions applied through "in".
     */
    public DynamicObject[] queryFillUnitPlan(List<Long> disunitIds) {
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", "in", disunitIds)
                        .and("enable", "=", "1")
                        .and("scene", "=", "A")
                        .toArray());
    }

    /**跟据指定填报组织和填报分类查询填报单位方案*/
    public DynamicObject[] queryFillUnitPlanByRptcls(Long disunitId,Long rptclsId) {
        // Used by getConfigMsgNotifier(DynamicObject) to find the plans behind one collect task.
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", "=",disunitId)
                        .and("reportclassify.fbasedataid_id", "=",rptclsId)
                        .and("enable" , "=" , "1")
                        .and("status" , "=" , "C")
                        .and("scene" , "=" , "A")
                        .toArray());
    }

    /**跟据指定填报组织和填报分类查询填报单位方案*/
    public Map<Long,DynamicObject> queryInsteadunits(Long disunitId, Long rptclsId, List<Long> exeunitIds) {
        // The entryentity.exeunit condition selects whole plans that have at least one matching
        // entry, and those plans still carry all their entries.
        DynamicObject[] dynamicObjects = FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", "=", disunitId)
                        .and("entryentity.exeunit", "in", exeunitIds)
                        .and("reportclassify.fbasedataid_id", "=", rptclsId)
                        .and("enable", "=", "1")
                        .and("status", "=", "C")
                        .and("scene", "=", "A")
                        .toArray());
        // The exeunit filter is applied a second time, on the entries, for that reason. Example:
        // exeunitIds [5,7] and a plan with entries for units 5 and 6 give {5: entry5}. toMap has
        // no merge function here, so two matching entries with the same exeunit id make
        // Collectors.toMap throw IllegalStateException.
        return Arrays.stream(dynamicObjects).flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream())
                .filter((dynamicObject)->exeunitIds.contains(dynamicObject.getLong("exeunit.id")))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("exeunit.id"), dynamicObject -> dynamicObject));
    }

    public ListShowParameter getPermRoleF7(IFormPlugin plugin){
        // false opens the list without multi-select.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("perm_role", false);
        listShowParameter.setShowApproved(false);
        listShowParameter.setShowUsed(true);
        listShowParameter.getListFilterParameter().setOrderBy("number asc");
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable" , "=" ,"1"));
        // When the picker closes, the plugin is called back with the action id
        // "setmsgnotifyroles".
        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, "setmsgnotifyroles"));
        return listShowParameter;
    }

    public DynamicObject queryOne(Object pk) {
        return FILLUNITPLAN_HELPER.loadOne(pk);
    }

    /**
     * 根据填报单位方案，获取消息通知人员列表
     */
    public List<DynamicObject> getMsgNotifiersByPlan(DynamicObject fillUnitPlanEntry, String appId){
        // exeunit may arrive either as a bare id or as a loaded object, and both are reduced to
        // the id. Any other value, including null, gives an empty list.
        Object exeUnit = fillUnitPlanEntry.get("exeunit");
        Long fillTaskUnitId = null;
        if (exeUnit instanceof Long) {
            fillTaskUnitId = (Long) exeUnit;
        } else if (exeUnit instanceof DynamicObject) {
            fillTaskUnitId = ((DynamicObject) exeUnit).getLong("id");
        }
        if (fillTaskUnitId == null) {
            return Collections.emptyList();
        }
        // An entry with no role configured has no notifiers.
        DynamicObject msgNotifyRole =fillUnitPlanEntry.getDynamicObject("msgnotifyrole");
        if(null != msgNotifyRole){
            String roleNumber = msgNotifyRole.getString("number");
            // The external service resolves the employee ids holding the role for this unit under
            // "soehrr_filltask" and appId, and those ids then drive the "in" query below.
            List<Long> employeeByRoles = DisUnitPlanExternalService.getInstance().getEmployeeByRoles("soehrr_filltask", roleNumber, fillTaskUnitId, appId);
            DynamicObject[] qEmps = EMPLOYEE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", employeeByRoles)});
            // Arrays.asList returns a fixed-size list, and both empty results are immutable, so
            // callers cannot add to any result.
            return Arrays.asList(qEmps);
        }
        return Collections.emptyList();
    }

    /**
     * 获取填报分类及填报组织下的填报单位配置信息
     */
    public Map<Long,DynamicObject> getConfigMsgNotifier(DynamicObject collectTask) {
        DynamicObject reportclassify = collectTask.getDynamicObject("reportclassify");
        DynamicObject disunit = collectTask.getDynamicObject("disunit");

        // collectTask must carry both disunit and reportclassify as objects, because their ids are
        // read directly.
        DynamicObject[] fillUnitPlans = queryFillUnitPlanByRptcls(disunit.getLong("id"),reportclassify.getLong("id"));
        // On a duplicate exeunit id the merge function keeps the first entry, so duplicates do not
        // throw here. Each entry's exeunit must be a loaded object.
        return Arrays.stream(fillUnitPlans).flatMap(plan -> plan.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toMap(confEntry -> confEntry.getDynamicObject("exeunit").getLong("id"), confEntry -> confEntry, (k1,k2) -> k1));
    }

    /**
     * 获取填报分类及填报组织下的填报单位配置信息
     */
    public Map<String, DynamicObject> getConfigMsgNotifier(List<Long> disunitIds, long reportclassifyId) {
        // An empty or null list returns an immutable empty map without running a query.
        if (disunitIds == null || disunitIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject[] fillUnitPlans = queryFillUnitPlanByRptcls(disunitIds, Collections.singletonList(reportclassifyId));
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject plan : fillUnitPlans) {
            for (DynamicObject confEntry : plan.getDynamicObjectCollection("entryentity")) {
                // Key example: disunit 10 and exeunit 20 give "10_20". HashMap.put replaces an
                // earlier entry with the same key, so the last one loaded wins.
                map.put(plan.getDynamicObject("disunit").getLong("id") + "_" + confEntry.getDynamicObject("exeunit").getLong("id"), confEntry);
            }
        }
        return map;
    }

    public DynamicObject[] queryFillUnitPlanByRptcls(List<Long> disunitIds, List<Long> rptclsIds) {
        // The two "in" lists are independent, so any listed disunit combined with any listed
        // classify matches. Pairs are not enforced.
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", "in", disunitIds)
                        .and("reportclassify.fbasedataid_id", "in", rptclsIds)
                        .and("enable", "=", "1")
                        .and("status", "=", "C")
                        .and("scene", "=", "A")
                        .toArray());
    }

    public Map<String, DynamicObject> getConfigMsgNotifier(DynamicObject[] collectTasks) {
        // Ids are collected from every task. Duplicates are harmless inside an "in" condition.
        List<Long> disUnitIds = Arrays.stream(collectTasks).map(collectTask -> collectTask.getDynamicObject("disunit").getLong("id")).collect(Collectors.toList());
        List<Long> reportClassifyIds = Arrays.stream(collectTasks).map(collectTask -> collectTask.getDynamicObject("reportclassify").getLong("id")).collect(Collectors.toList());

        // Because of the independent "in" lists, a plan for task A's disunit under task B's
        // classify also matches. The key carries no classify part, so entries from different
        // classifies of the same disunit share a key and the last one loaded is kept.
        DynamicObject[] fillUnitPlans = queryFillUnitPlanByRptcls(disUnitIds, reportClassifyIds);
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject plan : fillUnitPlans) {
            for (DynamicObject confEntry : plan.getDynamicObjectCollection("entryentity")) {
                map.put(plan.getDynamicObject("disunit").getLong("id") + "_" + confEntry.getDynamicObject("exeunit").getLong("id"), confEntry);
            }
        }
        return map;
    }
}
