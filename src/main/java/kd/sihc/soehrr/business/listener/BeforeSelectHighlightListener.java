/*
 * Handles spread selections while area settings are being edited, in one of two modes chosen by
 * whether SheetManager holds a pending relation, that is, a source area waiting for its target.
 * With no relation, it checks whether the clicked cell lies in a LAST_GET_NUM, SYS_AUTO_NUM or
 * LYEAR_GET_NUM area. If it does, it asks the client for the spread JSON through a callback; if
 * not, it removes any highlight borders. With a relation, it checks that the selection is a single
 * row or column that does not overlap the source. It then records the target on the relation dto,
 * caches that dto, clears the relation and re-applies the source area's settings with
 * SetAreaCommand. The client proxy is taken from the view once, in the constructor.
 */
package kd.sihc.soehrr.business.listener;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.command.BorderHlStyleCommand;
import kd.sihc.soehrr.common.spread.command.GetSpreadJsonCommand;
import kd.sihc.soehrr.common.spread.command.SetAreaCommand;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.common.spread.notify.NotifyListener;

import org.apache.commons.lang3.tuple.Pair;

/**
 * spread选择区域
 */
public class BeforeSelectHighlightListener implements NotifyListener {

    private IFormView formView;
    private String spreadKey;
    private IClientViewProxy proxy;

    public BeforeSelectHighlightListener(IFormView formView, String spreadKey){
        this.formView = formView;
        this.spreadKey = spreadKey;
        proxy = formView.getService(IClientViewProxy.class);
    }

    @Override
    public void doNotify(NotifyEvent event) {
        SheetManager sheetManager = (SheetManager)event.getSource();
        SpreadSelector selector = (SpreadSelector)event.getParam();
        AreaSettingDto relationDto = sheetManager.getRelationDto();
        if(relationDto == null){
            showRelationArea(selector,sheetManager);
            return;
        }
        //如果不是单行单列
        if(selector.getSpanRow() != 1 && selector.getSpanCol() != 1){
            sheetManager.clearRelation(formView);
            formView.showTipNotification(ResManager.loadKDString("请选择单行或单列设为目标区。",
                "BeforeSelectHighlightListener_1", "sihc-soehrr-business"));
            return;
        }
        SpreadModelParam modelParam = new SpreadModelParam();
        modelParam.setSelector(selector);
        modelParam.setSheetManager(sheetManager);
        modelParam.setSpreadKey(spreadKey);
        modelParam.setView(formView);
        //判断是否是源区关联点
        SpreadSelector relationSelector = relationDto.convert2Selector();
        // A target that overlaps the source area cancels the whole relation.
        if(relationSelector.checkIsIntersectArea(selector)){
            sheetManager.clearRelation(formView);
            formView.showErrorNotification(ResManager.loadKDString("目标区域不允许与源区域相交。",
                    "BeforeSelectHighlightListener_0", "sihc-soehrr-business"));
            return ;
        }
        String areaPointStr = selector.getAreaPointStr();
        // The target's area-point string is kept on the source dto, which links the two areas.
        relationDto.setOtherAreaPoint(areaPointStr);
        //设置目标区域的区域设置
        sheetManager.getInvoker().setCacheDto(relationDto);
        sheetManager.clearRelation(formView);
        // Holds a single entry that maps the area config of the source setting to the source
        // selector.
        Map<RptAreaConf,List<SpreadSelector>> param = Maps.newLinkedHashMapWithExpectedSize(16);
        param.put(sheetManager.areaConf(relationDto.getAreaSetting()),Collections.singletonList(relationSelector));
        final SetAreaCommand command = new SetAreaCommand(param);
        command.invokeMethod(proxy, spreadKey);
    }

    /**
     * 在对应的单元格位置显示上期结转取数校验按钮
     * */
    private void showRelationArea(SpreadSelector selector, SheetManager sheetManager) {
        // Only the top-left cell counts, so dragging over several cells acts like clicking their
        // first cell.
        selector = selector.getLeftTopPoint();
        List<AreaSettingDto> cacheDtoList = RepCacheService.ins().getDataAreaBySetting(sheetManager.getInvoker());
        cacheDtoList = cacheDtoList.stream().filter(dto->Lists.newArrayList(AreaSettingEnum.LAST_GET_NUM,AreaSettingEnum.SYS_AUTO_NUM,AreaSettingEnum.LYEAR_GET_NUM).contains(dto.getAreaSetting()))
            .collect(Collectors.toList());
        boolean isInArea = false;
        for(AreaSettingDto settingDto : cacheDtoList){
            SpreadSelector tarSelector = settingDto.convert2Selector();
            // 是否点击了系统自动关联的点
            if(selector.checkIsInArea(tarSelector)){
                // The first area that contains the cell triggers the LAST_GETNUM_GETJSON callback,
                // and the loop stops there.
                GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.LAST_GETNUM_GETJSON.getM());
                getSpreadJsonCommand.invokeMethod(proxy,spreadKey);
                isInArea = true;
                break;
            }
        }
        // 没有点到关联区域时, 需要清除所有高亮区域
        if (!isInArea && Objects.nonNull(sheetManager.getHighlightArea())) {
            List<List<Cell>> highlightAreas = sheetManager.getHighlightArea();
            BorderHlStyleCommand command = new BorderHlStyleCommand(Pair.of(sheetManager.areaConf(AreaSettingEnum.CLEAR),
                    highlightAreas));
            command.invokeMethod(proxy, spreadKey);
            sheetManager.clearHighlightArea(formView);
        }
    }
}
