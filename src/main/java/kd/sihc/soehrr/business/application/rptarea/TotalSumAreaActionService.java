/*
 * Validates a total-summary area: checkArea accepts only AreaSettingEnum.TOTAL_SUMMARY, then
 * passes the selection to RepCacheService.drawDataAreaCheck and shows its tip on failure.
 * calculateData and collectData do no work.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.TipContent;

/**
 * @desc 合计区
 */
public class TotalSumAreaActionService implements IRptAreaActionServcie {

    private static final RepCacheService cacheService = RepCacheService.ins();

    @Override
    public List<FTReportCellValue> calculateData(DynamicObject fillTask) {
        return null;
    }

    @Override
    public void collectData(List<DynamicObject> fillTaskDyns, Long collectTaskId, JSONObject jsonObject) {

    }

    @Override
    public boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaSettingEnum) {
        // Any other setting is treated as a programming error, so it throws a KDException with
        // paramError instead of notifying the user.
        if (areaSettingEnum != AreaSettingEnum.TOTAL_SUMMARY) {
            throw new KDException(BosErrorCode.paramError,
                    new Object[]{String.format(CusExceptionEnum.PARAM_ERROR.getName(), "areaSetting")});
        }
        IFormView view = spreadModelParam.getView();
        // The setting passed in, by now always TOTAL_SUMMARY, is forwarded to the cache check
        // along with the selection.
        TipContent check = cacheService.drawDataAreaCheck(spreadModelParam, areaSettingEnum);
        if (!check.isSuccess()) {
            view.showTipNotification(check.getTip());
            return false;
        }
        return true;
    }
}
