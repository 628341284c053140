/*
 * Routes spreadsheet row-operation callbacks from the front end to one of three static handlers:
 * insert with a row cap, insert without a cap, and delete. The handler is chosen by the callback's
 * method name. Each handler finds the active sheet's fill or total area in the report cache and
 * checks the selected rows against that area. It then shifts the cached detail rows and writes the
 * new row span back into the area and the view's sheet cache. Only after that does it send a
 * command that changes the front-end grid, so the cache already matches the grid when the grid
 * changes. The executor is a stateless singleton reached through ins().
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.business.extpoint.CallBackFunction;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.command.DeleteRowCommand;
import kd.sihc.soehrr.common.spread.command.InsertRowCommand;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 增删行的一些功能点
 */
public class RowOperateAskExecutor {

    /**
     * Supplies the maximum row count for online editing; only insertRow reads it.
     */
    private static final SystemParamExternalService SYSTEM_PARAM_EXTERNAL_SERVICE = new SystemParamExternalService();

    /**
     * Private so the only instance is the one held by Instance and returned by ins().
     */
    private RowOperateAskExecutor() {
    }

    /**
     * Shared by all three handlers to grow or shrink the cached detail rows before the grid is
     * touched.
     */
    private static final LargeDetailRptService DETAIL_RPT_SERVICE = new LargeDetailRptService();

    /**
     * Keyed by the AskExecuteEnum method names and filled once in the static block below;
     * invokeMethod only reads it afterwards.
     */
    private static final Map<String, CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>> EXECUTOR_SERVICE //
            = new NullableConcurrentHashMap<>(16);

    static {
        // The two insert keys differ only in that INSERT_ROW limits the inserted count by the
        // system parameter, while INSERT_ROWSMALL does not.
        EXECUTOR_SERVICE.put(AskExecuteEnum.INSERT_ROW.getM(), RowOperateAskExecutor::insertRow);
        EXECUTOR_SERVICE.put(AskExecuteEnum.INSERT_ROWSMALL.getM(), RowOperateAskExecutor::insertRowSmall);
        EXECUTOR_SERVICE.put(AskExecuteEnum.DELETE_ROW.getM(), RowOperateAskExecutor::deleteRow);
    }

    /**
     * 移除行
     *
     * @param spreadCBackParam 前端参数
     */
    private static void deleteRow(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam,
            IFormPlugin plugin) {
        //此处是选中的行序号列表
        List<Integer> selectIndexList = (ArrayList) spreadCBackParam.getSpreadParam();
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        //当前sheet名称
        String activeSheetName = FillTaskHelper.getActiveSheetName(spreadModelParam.getView());
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        // A null area means the active sheet has no fill or total area, so the request is dropped
        // without a message.
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
        if (Objects.isNull(fillOrTotalArea)) {
            return;
        }
        SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
        //最初的在第几行
        int startRow = spreadSelector.getStartRow();
        int endRow = spreadSelector.getEndRow();
        //有几行
        int spanRow = spreadSelector.getSpanRow();
        //根据选区最大最小下标 获得所有行的集合
        List<Integer> fillIndexList = Lists.newArrayListWithCapacity(spanRow);
        // Builds the absolute row indices covered by the area. For example, start 5 and span 3
        // give 5, 6 and 7, and every selected index must be in this list.
        for (int i = startRow; i < startRow + spanRow; i++) {
            fillIndexList.add(i);
        }
        //如果不包含
        if (!fillIndexList.containsAll(selectIndexList)) {
            spreadModelParam.getView()
                    .showTipNotification(ResManager.loadKDString("仅“填报区”允许删行。", "RowOperateAskExecutor_2",
                            "sihc-soehrr-business", new Object[0]));
            //提示仅填报区可手动增删行
            return;
        }
        //多于1行才行
        if (spanRow <= 1 || selectIndexList.size() == spanRow) {
            // Reached when the area has only one row or the selection is as long as the span,
            // since either would leave the area empty.
            spreadModelParam.getView().showTipNotification(
                    ResManager.loadKDString("至少保留一行填报区。", "RowOperateAskExecutor_0", "sihc-soehrr-business",
                            new Object[0]));
            //删除后填报区将不剩任何行
            return;
        }
        //剩余的跨几行
        int newSpanRow = spanRow - selectIndexList.size();
        //先去缓存中删除几行
        DETAIL_RPT_SERVICE.whenOperateRows(spreadModelParam, selectIndexList.size(), false, activeSheetName);
        //删除后的最后一行
        int newEndRow = endRow - selectIndexList.size();
        //新的跨几行
        spreadSelector.setSpanRow(newSpanRow);
        //新的结束行
        spreadSelector.setEndRow(newEndRow);
        // Writes the shrunk selector back into the area. For example, start 5, end 9 and span 5
        // with two rows deleted become span 3 and end 7, while the start row stays the same.
        fillOrTotalArea.setAreaPoint(spreadSelector.getAreaPoint());
        // Persists the updated sheet cache into the view before the grid command runs, so later
        // callbacks read the new area bounds.
        sheetManager.setSheetCache(spreadModelParam.getView());
        //删除行
        //删除相对位置
        DeleteRowCommand deleteRowCommand = new DeleteRowCommand(selectIndexList.toArray(new Integer[0]));
        //真正操作前端组件
        deleteRowCommand.invokeMethod(spreadModelParam);
    }

    /**
     * Inserts rows at the current selection inside the fill area, never letting the area grow past
     * the system's maximum row count.
     */
    private static void insertRow(SpreadCBackParam backParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        String activeSheetName = FillTaskHelper.getActiveSheetName(spreadModelParam.getView());
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
        if (Objects.isNull(fillOrTotalArea)) {
            return;
        }
        SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
        //最初的在第几行
        int startRow = spreadSelector.getStartRow();
        //有几行
        int spanRow = spreadSelector.getSpanRow();
        int endRow = spreadSelector.getEndRow();
        // Only the first selected row is checked against the area. An empty selection array would
        // fail on the index access.
        Integer[] selectRows = spreadModelParam.getSelector().getSelectionsRows();
        Integer row = selectRows[0];
        //仅填报区可手动增删行。
        if (row < startRow || row > endRow) {
            // Shown when the anchor row lies outside startRow..endRow, both ends included.
            spreadModelParam.getView()
                    .showTipNotification(ResManager.loadKDString("仅“填报区”允许增行。", "RowOperateAskExecutor_1",
                            "sihc-soehrr-business", new Object[0]));
            return;//提示仅填报区可手动增删行
        }
        //参数传输
        LinkedHashMap<String, Object> invokeParamsData = (LinkedHashMap) backParam.getSpreadParam();
        //用户输入的插入行
        int count = Integer.parseInt(String.valueOf(invokeParamsData.get("count")));
        //明细表在线编辑允许的最大行数
        Integer allowMaxRow = SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();
        //还可以插入的行数
        int newParamRow = Math.max(allowMaxRow - spanRow, 0);
        //已无可插入行数或插入后超过最大限制时提示，之后仍按剩余可插入行数插入
        if (newParamRow <= 0 || spanRow + count > allowMaxRow) {
            // This tip is only a warning. Insertion still goes ahead with however many rows fit
            // under the limit.
            spreadModelParam.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("明细表在线编辑最多%s行，超量请使用导入功能。", "RowOperateAskExecutor_4",
                                    "sihc-soehrr-business",
                                    new Object[0]), allowMaxRow));
        }
        // Worked example: max 100, span 95 and count 10 give newParamRow 5, show the tip, and
        // insert 5 rows for a new span of 100. With span already at or above the max, newParamRow
        // is 0 and nothing is inserted, though the cache and command still run with 0.
        int actualInsertRow = Math.max(Math.min(newParamRow, count), 0);
        //新跨几行
        int newSpanRow = spanRow + actualInsertRow;
        //先操作缓存中的解决 前端组件自动添加差异数据
        DETAIL_RPT_SERVICE.whenOperateRows(spreadModelParam, actualInsertRow, true, activeSheetName);
        //设置跨几行
        spreadSelector.setSpanRow(newSpanRow);
        // Only the span is set on the selector before its area point replaces the area's stored
        // one.
        fillOrTotalArea.setAreaPoint(spreadSelector.getAreaPoint());
        sheetManager.setSheetCache(spreadModelParam.getView());
        //在相对位置插入行
        InsertRowCommand insertRowCommand = new InsertRowCommand(Pair.of(actualInsertRow, selectRows));
        //仅操作前端界面
        insertRowCommand.invokeMethod(spreadModelParam);
    }

    /**
     * Same flow as insertRow but with no maximum-row check: the requested count is used as is,
     * with negative values treated as 0.
     */
    private static void insertRowSmall(SpreadCBackParam backParam, SpreadModelParam spreadModelParam,
            IFormPlugin plugin) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        String activeSheetName = FillTaskHelper.getActiveSheetName(spreadModelParam.getView());
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
        if (Objects.isNull(fillOrTotalArea)) {
            return;
        }
        SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
        //最初的在第几行
        int startRow = spreadSelector.getStartRow();
        //有几行
        int spanRow = spreadSelector.getSpanRow();
        int endRow = spreadSelector.getEndRow();
        Integer[] selectRows = spreadModelParam.getSelector().getSelectionsRows();
        Integer row = selectRows[0];
        //仅填报区可手动增删行。
        if (row < startRow || row > endRow) {
            spreadModelParam.getView()
                    .showTipNotification(ResManager.loadKDString("仅“填报区”允许增行。", "RowOperateAskExecutor_1",
                            "sihc-soehrr-business", new Object[0]));
            return;//提示仅填报区可手动增删行
        }
        //参数传输
        LinkedHashMap<String, Object> invokeParamsData = (LinkedHashMap) backParam.getSpreadParam();
        //用户输入的插入行
        int count = Integer.parseInt(String.valueOf(invokeParamsData.get("count")));
        //不限制最大行数，负数按0行处理
        int actualInsertRow = Math.max(count, 0);
        //新跨几行
        int newSpanRow = spanRow + actualInsertRow;
        //先操作缓存中的解决 前端组件自动添加差异数据
        DETAIL_RPT_SERVICE.whenOperateRows(spreadModelParam, actualInsertRow, true, activeSheetName);
        //设置跨几行
        spreadSelector.setSpanRow(newSpanRow);
        // Stores the enlarged span in the area. For example, span 4 plus count 3 becomes span 7.
        fillOrTotalArea.setAreaPoint(spreadSelector.getAreaPoint());
        sheetManager.setSheetCache(spreadModelParam.getView());
        //在相对位置插入行
        InsertRowCommand insertRowCommand = new InsertRowCommand(Pair.of(actualInsertRow, selectRows));
        //仅操作前端界面
        insertRowCommand.invokeMethod(spreadModelParam);
    }

    /**
     * Entry point for front-end callbacks. An unknown or null method name finds no handler and
     * returns silently, and the handler receives the same three arguments.
     */
    public void invokeMethod(SpreadCBackParam backParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        String methodName = backParam.getMethodName();
        //根据方法名获得方法
        CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin> function = EXECUTOR_SERVICE.get(methodName);
        if (Objects.isNull(function)) {
            return;
        }
        //调用方法
        function.accept(backParam, spreadModelParam, plugin);
    }

    /**
     * Lazy holder: the class loader creates the single instance on the first ins() call, and class
     * initialisation makes that creation happen only once across threads.
     */
    private static class Instance {

        private static final RowOperateAskExecutor INSTANCE = new RowOperateAskExecutor();
    }

    /**
     * Returns the one shared executor; callers then pass each callback to invokeMethod.
     */
    public static RowOperateAskExecutor ins() {
        return RowOperateAskExecutor.Instance.INSTANCE;
    }
}
