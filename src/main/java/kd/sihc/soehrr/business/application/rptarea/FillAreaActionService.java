/*
 * Validates a proposed fill area on a report sheet before it is accepted. checkArea reads the
 * sheet's cached area settings through the shared RepCacheService, using the sheet's
 * CacheObjInvoker. It first rejects the selection when checkIsInArea reports an existing
 * non-calculation data area against the cached fill or total area. It then requires every
 * calculation area to pass checkIsInArea against the new selection. Any rejection shows a tip on
 * the form view and returns false, while calculateData and collectData do no work for this area
 * type.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * @desc 填报区
 */
public class FillAreaActionService implements IRptAreaActionServcie {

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
        SheetManager sheet = spreadModelParam.getSheetManager();
        SpreadSelector fillSpreadSelector = spreadModelParam.getSelector();
        CacheObjInvoker invoker = sheet.getInvoker();
        AreaSettingDto fillOrTotalArea = cacheService.getFillOrTotalArea(invoker);
        List<AreaSettingDto> otherDataAreaList = cacheService.getDataAreaBySetting(invoker);
        IFormView view = spreadModelParam.getView();

        // With no fill or total area cached yet there is nothing to overlap, so only the
        // calculation-area rule below applies.
        if (null != fillOrTotalArea) {
            SpreadSelector drawFillSelector = fillOrTotalArea.convert2Selector();
            boolean otherIsOnFill = false;
            for (AreaSettingDto dataSettingDto : otherDataAreaList) {
                // Calculation areas are skipped here because they are checked separately below
                // against the new selection.
                if (dataSettingDto.getAreaSetting() == AreaSettingEnum.CAL) {
                    continue;
                }
                SpreadSelector selector = dataSettingDto.convert2Selector();
                otherIsOnFill = selector.checkIsInArea(drawFillSelector);
                // The first hit is enough to reject, so the scan stops there.
                if (otherIsOnFill) {
                    break;
                }
            }
            if (otherIsOnFill) {
                view.showTipNotification(String.format(ResManager.loadKDString("%s已设置过其他区域，不允许再次设置，如需设置，请清除当前其他区域。", "FillArea_1", "sihc-soehrr-business", new Object[0]), areaSettingEnum.getName().getDescription()));
                return Boolean.FALSE;
            }
        }
        List<AreaSettingDto> allCalArea = RepCacheService.ins().getAllCalArea(invoker);
        // One calculation area failing the checkIsInArea test rejects the whole selection, and an
        // empty list of calculation areas always passes.
        for (AreaSettingDto areaSettingDto : allCalArea) {
            if (!areaSettingDto.convert2Selector().checkIsInArea(fillSpreadSelector)) {
                view.showTipNotification(String.format(ResManager.loadKDString("设置的填报区应包含所有计算区，请重新选择区域。", "FillArea_0", "sihc-soehrr-business", new Object[0]), areaSettingEnum.getName().getDescription()));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
