/*
 * Validates a selection meant as a previous-period or last-year fetch area. checkArea first
 * insists the caller passes one of those two settings, then requires a single row or a single
 * column. Finally it hands the selection to RepCacheService.drawDataAreaCheck, showing its tip and
 * returning false on failure. calculateData and collectData do no work here.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.TipContent;

/**
 * @desc 上期取数区
 */
public class LastGetNumAreaActionService implements IRptAreaActionServcie {

    private static final RepCacheService cacheService = RepCacheService.ins();

    @Override
    public List<FTReportCellValue> calculateData(DynamicObject fillTask) {
        return null;
    }

    @Override
    public void collectData(List<DynamicObject> fillTaskDyns, Long collectTaskId, JSONObject jsonObject) {

    }

    @Override
    public boolean checkArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        IFormView view = spreadParam.getView();
        // 选择范围看是否合理
        SpreadSelector spreadSelector = spreadParam.getSelector();
        // Any other setting is a caller error and throws a KDException rather than showing a tip
        // to the user.
        if (areaSetting != AreaSettingEnum.LAST_GET_NUM && areaSetting != AreaSettingEnum.LYEAR_GET_NUM) {
            throw new KDException(BosErrorCode.paramError,
                    new Object[]{String.format(CusExceptionEnum.PARAM_ERROR.getName(), "areaSetting")});
        }

        // A selection is rejected only when both spans differ from 1: a 5-row by 1-column range
        // passes, while a 2-by-3 range fails.
        if (spreadSelector.getSpanRow() != 1 && spreadSelector.getSpanCol() != 1) {
            String error = String
                    .format(Locale.ROOT, ResManager.loadKDString("请选择单行或单列设为%s。",
                                    "ReportConfFormHelper_0", "sihc-soehrr-business", new Object[0]),
                            areaSetting.getName().loadKDString());
            view.showTipNotification(error);
            return false;
        }

        // The shape check runs first, so the cache check only ever sees single-row or
        // single-column selections.
        TipContent check = cacheService.drawDataAreaCheck(spreadParam, areaSetting);
        if (!check.isSuccess()) {
            view.showTipNotification(check.getTip());
            return false;
        }
        return true;
    }
}
