/*
 * Validates a lock area by delegating to RepCacheService.drawDataAreaCheck and showing its tip on
 * the form view when the check fails; calculateData and collectData do no work.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.TipContent;

/**
 * @desc 锁定区校验
 */
public class LockAreaActionService implements IRptAreaActionServcie {

    private static final RepCacheService cacheService = RepCacheService.ins();

    /**
     * Returns null rather than an empty list, so callers get no cell values from a lock area.
     */
    @Override
    public List<FTReportCellValue> calculateData(DynamicObject fillTask) {
        return null;
    }

    @Override
    public void collectData(List<DynamicObject> fillTaskDyns, Long collectTaskId, JSONObject jsonObject) {

    }

    @Override
    public boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaSettingEnum) {
        IFormView view = spreadModelParam.getView();
        // The check always runs as AreaSettingEnum.LOCK, and the areaSettingEnum argument is never
        // read.
        TipContent check = RepCacheService.ins().drawDataAreaCheck(spreadModelParam, AreaSettingEnum.LOCK);
        if (!check.isSuccess()) {
            view.showTipNotification(check.getTip());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }
}
