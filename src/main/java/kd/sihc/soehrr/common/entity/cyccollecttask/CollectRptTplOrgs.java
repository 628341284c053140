/*
 * One report template a generated collect task must carry, with the belong period and the data
 * time range taken from the distribution-date entry that scheduled it.
 */
package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class CollectRptTplOrgs {

    private final DynamicObject rptTpl;

    private final DynamicObject belongPeriod;

    private final Date dataStartTime;

    private final Date dataEndTime;

    public CollectRptTplOrgs(DynamicObject rptTpl, DynamicObject belongPeriod, Date dataStartTime, Date dataEndTime) {
        this.rptTpl = rptTpl;
        this.belongPeriod = belongPeriod;
        this.dataStartTime = dataStartTime;
        this.dataEndTime = dataEndTime;
    }

    public DynamicObject getRptTpl() {
        return rptTpl;
    }

    public Long getRptTplId() {
        return rptTpl.getLong("id");
    }

    public DynamicObject getBelongPeriod() {
        return belongPeriod;
    }

    public Date getDataStartTime() {
        return dataStartTime;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }
}
