/*
 * One collect task to generate from a cyclic collect task: the cyclic task, the fill window, the
 * belong year and period, the first distribution-date entry of the group, and the templates (with
 * their belong periods and data ranges) of every date entry merged into it. genStatus is 1 until
 * checked, 2 when the checks passed and 0 when generation failed (errorMsg says why).
 */
package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EnableCollectTask {

    private DynamicObject cycCollectTask;

    private Date fillStartDate;

    private Date fillEndDate;

    private String belongYear;

    private DynamicObject belongPeriod;

    private Long entryId;

    private String errorMsg;

    private int genStatus = 1;

    private final List<CollectRptTplOrgs> rptTplMapOrgs = new ArrayList<>();

    /**
     * Adds one mapping per template row of the cyclic task that belongs to the task's report
     * classify, with the belong period and data times of the date entry; a template already mapped
     * for that belong period is not added twice.
     */
    public void setRptOrgByTask(DynamicObjectCollection taskFillObjs, DynamicObject dateEntry, DynamicObject reportClassify) {
        if (taskFillObjs == null || dateEntry == null) {
            return;
        }
        DynamicObject entryPeriod = dateEntry.getDynamicObject("belongperiod");
        long periodId = entryPeriod == null ? 0L : entryPeriod.getLong("id");
        for (DynamicObject taskFillObj : taskFillObjs) {
            DynamicObject rptTpl = taskFillObj.getDynamicObject("rpttpl");
            if (rptTpl == null || !inClassify(rptTpl, reportClassify)) {
                continue;
            }
            boolean mapped = rptTplMapOrgs.stream().anyMatch(mapping -> mapping.getRptTplId() == rptTpl.getLong("id")
                    && (mapping.getBelongPeriod() == null ? 0L : mapping.getBelongPeriod().getLong("id")) == periodId);
            if (!mapped) {
                rptTplMapOrgs.add(new CollectRptTplOrgs(rptTpl, entryPeriod,
                        dateEntry.getDate("datastarttimeval"), dateEntry.getDate("dataendtimeval")));
            }
        }
    }

    private static boolean inClassify(DynamicObject rptTpl, DynamicObject reportClassify) {
        DynamicObject tplClassify = rptTpl.getDynamicObject("reportclassify");
        return reportClassify == null || tplClassify == null
                || tplClassify.getLong("id") == reportClassify.getLong("id");
    }

    public List<CollectRptTplOrgs> getRptTplMapOrgs() {
        return rptTplMapOrgs;
    }

    public DynamicObject getCycCollectTask() {
        return cycCollectTask;
    }

    public void setCycCollectTask(DynamicObject cycCollectTask) {
        this.cycCollectTask = cycCollectTask;
    }

    public Date getFillStartDate() {
        return fillStartDate;
    }

    public void setFillStartDate(Date fillStartDate) {
        this.fillStartDate = fillStartDate;
    }

    public Date getFillEndDate() {
        return fillEndDate;
    }

    public void setFillEndDate(Date fillEndDate) {
        this.fillEndDate = fillEndDate;
    }

    public String getBelongYear() {
        return belongYear;
    }

    public void setBelongYear(String belongYear) {
        this.belongYear = belongYear;
    }

    public DynamicObject getBelongPeriod() {
        return belongPeriod;
    }

    public void setBelongPeriod(DynamicObject belongPeriod) {
        this.belongPeriod = belongPeriod;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getGenStatus() {
        return genStatus;
    }

    public void setGenStatus(int genStatus) {
        this.genStatus = genStatus;
    }
}
