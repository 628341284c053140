/*
 * Maintains compensation report records of soehrr_gzreport. It removes training or competition
 * entries and recomputes the totals, deletes records of the entity behind a layout, and reassigns
 * fill unit and classification for a fill task's records. It also picks one main row out of
 * several employee rows. The static helper is shared by all instances and does the saving in
 * deleteTrainEntityById, deleteCompeteEntityById and update.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.soess.SoessUtil;

/**
 * @Description: 薪酬数据表体信息填报Service
 */
public class GzReportService {

    private static final Log LOG = LogFactory.getLog(GzReportService.class);
    private static HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_gzreport");

    public DynamicObject generateObj() {
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    /**
     * Loads one record holding any of the given training entry ids, so all ids are expected to
     * belong to that record. Returns false for an empty list or when no record matches, and true
     * after saving.
     */
    public Boolean deleteTrainEntityById(List<Long> ids) {
        if (ids.isEmpty()) {
            return false;
        }
        String strSelect =
                "id,isintrain,isabroadtrain,totaltraindays,zzlltraintimes,zyzstraintimes,yyxdqtraintimes,xlxwjytraintimes,dxtraintimes,xzxytraintimes,qttraintimes,gxkytraintimes\n"
                        + ",trainentity,trainentity.trainday,trainentity.trainclass,trainentity.trainchannel,trainentity.abroadtrain";
        DynamicObject query = hrBaseServiceHelper.queryOne(strSelect, new QFilter("trainentity.id", "in", ids).toArray());
        if (HRObjectUtils.isEmpty(query)) {
            return false;
        }
        DynamicObjectCollection trainEntity = query.getDynamicObjectCollection("trainentity");
        // Entries are removed before computeTrain runs, so the recomputed totals count only the
        // remaining entries.
        trainEntity.removeIf(train -> ids.contains(train.getLong("id")));
        GZReportComputeService.computeTrain(query);
        hrBaseServiceHelper.updateOne(query);
        return true;
    }

    /**
     * Same steps as deleteTrainEntityById, applied to competition entries, with computeComp
     * recomputing the totals.
     */
    public boolean deleteCompeteEntityById(List<Long> ids) {
        if (ids.isEmpty()) {
            return false;
        }
        String strSelect =
                "id,iscomp,iscompprize,gjcomptimes,gjcompprizetimes,cflcomptimes,cflcompprizetimes,cslcomptimes,cslcompprizetimes,slcomptimes,slcompprizetimes,jtcomptimes,jtcompprizetimes\n"
                        + ",competeentity,competeentity.competecategory,competeentity.competeaward";
        DynamicObject query = hrBaseServiceHelper.queryOne(strSelect, new QFilter("competeentity.id", "in", ids).toArray());
        if (HRObjectUtils.isEmpty(query)) {
            return false;
        }
        DynamicObjectCollection competeEntity = query.getDynamicObjectCollection("competeentity");
        competeEntity.removeIf(train -> ids.contains(train.getLong("id")));
        GZReportComputeService.computeComp(query);
        hrBaseServiceHelper.updateOne(query);
        return true;
    }

    public void delete(Object[] ids, String entityId) {
        // The entity is resolved from the layout before the empty check, so a call with no ids
        // still performs that lookup.
        entityId = SoessUtil.getEntityByLayout(entityId);
        if (HRArrayUtils.isEmpty(ids)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        helper.delete(ids);
    }

    /**
     * A fill task in status D is first flagged as modified after filling. Every record of the fill
     * task then gets the task's exeunit as fillunit and the given classification. assignFields
     * fills further fields, and all records are saved in one update.
     */
    public void update(Long fillTaskId, Long reportClassifyId, String entityId) {
        FillTaskQueryService service = new FillTaskQueryService();
        DynamicObject fillTaskObj = service.queryFillTask4GzUpdate(fillTaskId);
        String fillTaskStatus = fillTaskObj.getString("fastfillstatus");
        if ("D".equals(fillTaskStatus)) {
            FillTaskService fillTaskService = ServiceFactory.getService(FillTaskService.class);
            fillTaskService.updateIsModifyAfterFills(Collections.singletonList(fillTaskId), true);
        }

        DynamicObject exeunit = fillTaskObj.getDynamicObject("exeunit");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        String loadFields = "fillunit,reportclassify,sourcetype,supervisoryunit,belongdatetime,belongdate,reportstatus";
        DynamicObject[] query = helper.load(loadFields, new QFilter("filltask", "=", fillTaskId).toArray());
        for (DynamicObject obj : query) {
            obj.set("fillunit", exeunit);
            obj.set("reportclassify", reportClassifyId);
        }
        new GZXCDataFieldAssignService().assignFields(query, fillTaskId, true, reportClassifyId);
        hrBaseServiceHelper.update(query);
    }

    /**
     * Returns the one row when given one, and null for an empty list. Otherwise each row is
     * compared with the current best, starting from the first row. A row of post type 1010
     * replaces a best of another type. Next, a later start date wins, or any start date wins over
     * a missing one. Last, post-state class 1010 beats 1030. Any rule that switches the best ends
     * the comparison for that row.
     */
    public Row getMainDataByEmpList(List<Row> rows) {
        if (HRCollUtil.isNotEmpty(rows) && rows.size() == 1) {
            return rows.get(0);
        }
        Row result = null;
        for (Row row : rows) {
            if (result == null) {
                result = row;
                continue;
            }
            try {
                // 岗位类型为1010的记录优先
                long rowPosType = row.getLong("hrpi_empposorgrel.postype.id");
                long resultPosType = result.getLong("hrpi_empposorgrel.postype.id");
                // This test only promotes a 1010 row. A best that is already 1010 can still be
                // replaced by the start-date test below.
                if (resultPosType != Long.parseLong("1010") && rowPosType == Long.parseLong("1010")) {
                    result = row;
                    continue;
                }
                Date rowStartDate = row.getDate("hrpi_empposorgrel.startdate");
                Date resultStartDate = result.getDate("hrpi_empposorgrel.startdate");
                if (rowStartDate != null && resultStartDate != null && rowStartDate.after(resultStartDate)) {
                    result = row;
                    continue;
                } else if (resultStartDate == null && rowStartDate != null) {
                    result = row;
                    continue;
                }

                long rowPosStatusId = row.getLong("hrpi_empposorgrel.posstatus.poststatecls.id");
                long resultPosStatusId = result.getLong("hrpi_empposorgrel.posstatus.poststatecls.id");
                // 任职状态分类1010优先于1030
                if (rowPosStatusId == Long.parseLong("1010") && resultPosStatusId == Long.parseLong("1030")) {
                    result = row;
                }
            } catch (RuntimeException e) {
                LOG.error("getMainDataByEmpList sorted fields is no has,default fetch a row...");
                return result;
            }
        }
        LOG.info("GzReportService.getMainDataByEmpList result is {}", result == null ? "empty" : result.get("id"));
        return result;
    }

    /**
     * Filters by both the fill task and the employee list.
     */
    public DynamicObject[] queryByFillTaskId(Long fillTaskId, List<Long> empList) {
        return hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("filltask", "=", fillTaskId)
                .and("employee", "in", empList)});
    }

}
