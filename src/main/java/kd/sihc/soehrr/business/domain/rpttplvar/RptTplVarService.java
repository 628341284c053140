/*
 * Manages template variables placed in report spreadsheet cells: it looks up variable definitions
 * and runtime variable records, writes a "#{name}" marker into a selected cell, and keeps the
 * cached variable positions in step when rows or columns are inserted or deleted. Runtime
 * variables live in the sheet's CacheObjInvoker, shared through SheetManager. Methods that change
 * them mark each one with OperateEnum ADD or DELETE and then write the sheet cache back to the
 * page cache. The class also rebuilds runtime variables from a saved sample spread JSON. It also
 * removes the variables picked out by a fixed insert value id from the spread JSON when the
 * template's classify is not cyclic.
 */
package kd.sihc.soehrr.business.domain.rpttplvar;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.TipContent;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.spread.command.UpdCellsValCommand;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

/**
 * @description：模板变量服务类
 */
public class RptTplVarService extends HRBaseServiceHelper implements QueryInitCache {
    /**
     * Binds the base helper to the classify-variable entity, so the super.load calls in
     * queryByClassify and queryByNumber read definitions, while every runtime-variable query goes
     * through repRuntimeVarDao instead.
     */
    public RptTplVarService() {
        super("soehrr_rptclassifyvar");
    }

    /**
     * Holder class: the JVM creates INSTANCE the first time getInstance touches Instance, which
     * gives lazy, thread-safe creation without locking; the constructor stays public, so other
     * instances can still be made.
     */
    private static class Instance {
        private static final RptTplVarService INSTANCE = new RptTplVarService();
    }

    public static RptTplVarService getInstance() {
        return Instance.INSTANCE;
    }

    /** 实体标识：报表模板运行时变量 */
    private HRBaseServiceHelper repRuntimeVarDao = new HRBaseServiceHelper("soehrr_rpttplvar");

    /**
     * 根据报表分类信息查询自定义模板变量
     *
     * @param classifyId 模板分类行id
     * @return 自定义模板变量信息集合
     */
    public DynamicObject[] queryByClassify(long classifyId) {
        // parseSampleVar passes 0 here to fetch the variables it treats as common to every
        // classify.
        QFilter classifyFilter = new QFilter("reportclassify", "=", classifyId);
        // Only enabled definitions are returned; disabled ones are never offered for matching or
        // insertion.
        classifyFilter.and(HrrQfilterUtils.enable());
        return super.loadDynamicObjectArray(classifyFilter.toArray());
    }

    /**
     * 根据编号查询
     *
     * @param number 变量编号
     * @return 模板变量动态实体对象
     */
    public DynamicObject queryByNumber(String number) {
        QFilter numberFilter = HrrQfilterUtils.eqNumber(number);
        return super.loadDynamicObject(numberFilter);
    }

    /**
     * 根据报表模板id查询运行时变量
     *
     * @param reportConfId 模板配置id
     * @param currentEntryId 模板分录id
     * @return 报表变量对象
     */
    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        // The filter combines the template configuration id with the entry id, so only variables
        // of that one template entry are loaded from the runtime-variable entity.
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        DynamicObject[] runtimeVars = repRuntimeVarDao.loadDynamicObjectArray(qFilters);
        // Arrays.asList gives a fixed-size list backed by the array, so callers can set elements
        // but cannot add or remove.
        return Arrays.asList(runtimeVars);
    }

    /**
     * 根据报表模板id查询运行时变量
     *
     * @param reportConfId 模板配置id
     * @param currentEntryId 模板分录id
     * @return 报表变量对象
     */
    public List<RepRuntimeVar> queryDtoByRepConfId(long reportConfId, long currentEntryId) {
        // Same conversion as getReportCacheData, but an empty query yields a new, mutable empty
        // list rather than the immutable Collections.emptyList.
        List<DynamicObject> vars = queryByRepConfId(reportConfId, currentEntryId);
        List<RepRuntimeVar> result = Lists.newArrayListWithExpectedSize(vars.size());
        for (DynamicObject var : vars) {
            RepRuntimeVar runtimeVar = new RepRuntimeVar();
            runtimeVar.dyConvert2Dto(var);
            result.add(runtimeVar);
        }
        return result;
    }

    /**
     * 根据报表模板分录id集合查询运行时变量
     *
     * @param repentryids 模板分录id
     * @return 报表变量对象
     */
    public List<DynamicObject> queryByRepConfIds(List<Long> repentryids) {
        // Only id, reportvar, point and reportconfid are loaded, so the returned objects carry
        // just those fields; the filter is on repentryid, unlike queryByRptTplId which filters on
        // reportconfid.
        DynamicObject[] vars = repRuntimeVarDao.query(
             "id,reportvar,point,reportconfid", new QFilter[]{new QFilter("repentryid", "in", repentryids)});
        return Arrays.asList(vars);
    }

    /**
     * Names RepRuntimeVar as the DTO type this cache provider produces.
     */
    @Override
    public String getCacheClass() {
        return RepRuntimeVar.class.getName();
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplId) {
        return repRuntimeVarDao.loadDynamicObjectArray(
            new QFilter[] {new QFilter("reportconfid", "in", rptTplId)});
    }

    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam,
        DynamicObject oldRptTpl, String newRptTplNumber) {
        // 变量缓存无需刷新编号
    }

    /**
     * 获取关联报表模板缓存的数据
     *
     * @param reportConfId 报表模板配置ID
     * @param currentEntryId 分录ID
     * @return 报表模板缓存的数据
     */
    @Override
    public List<RepRuntimeVar> getReportCacheData(long reportConfId, long currentEntryId) {
        // Each runtime variable record is turned into a RepRuntimeVar through dyConvert2Dto, one
        // DTO per record in query order.
        List<DynamicObject> runtimeVars = queryByRepConfId(reportConfId, currentEntryId);
        if (HRCollUtil.isEmpty(runtimeVars)) {
            // Immutable empty list: callers must not add to the result when no variables exist.
            return Collections.emptyList();
        }
        List<RepRuntimeVar> varList = Lists.newArrayListWithExpectedSize(runtimeVars.size());
        for (DynamicObject runtimeVar : runtimeVars) {
            RepRuntimeVar var = new RepRuntimeVar();
            var.dyConvert2Dto(runtimeVar);
            varList.add(var);
        }
        return varList;
    }

    /**
     * Unlike queryByRepConfIds, this loads complete objects for the given entry ids.
     */
    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        return repRuntimeVarDao.loadDynamicObjectArray(new QFilter("repentryid", "in", rptEntryIds).toArray());
    }

    /**
     * 插入模板变量
     * 
     * @param classifyVar 变量对象
     * @param spreadModelParam spread传参数对象
     */
    public void changeOfInsertVar(DynamicObject classifyVar, SpreadModelParam spreadModelParam) {
        // Flow: validate the selection, find or create the top-left selected cell, refuse a second
        // variable in that cell, then append the marker, register the runtime variable, save the
        // sheet cache and push the new value to the client.
        SheetManager sheet = spreadModelParam.getSheetManager();
        // 获取当前变量
        String varName = "#{" + classifyVar.getString("name") + "}";
        IFormView view = spreadModelParam.getView();
        // 右边的模板信息页，而非spread
        IFormView rptTplview = spreadModelParam.getView().getParentView();
        SpreadSelector spreadSelector = spreadModelParam.getSelector();
        // 校验当前变量
        TipContent content = getInstance().canInsertVar(spreadModelParam);
        if (!content.isSuccess()) {
            spreadModelParam.getView().showTipNotification(content.getTip());
            return;
        }
        // 获取当前输入内容
        if (HRStringUtils.isNotEmpty(varName)) {
            // Only the start row and column of the selection receive the variable, even when
            // several cells are selected.
            Map<SpreadSelector, Object> cellParam = Maps.newHashMapWithExpectedSize(1);
            // 获取spread选中单元格
            Cell cell = sheet.getCell(spreadSelector.getStartRow(), spreadSelector.getStartCol());
            // 如果当前sheet中这个单元格没有则构建一个单元格
            if (Objects.isNull(cell)) {
                // A cell absent from the sheet is created locally with the selected position so
                // the variable has a location to record.
                cell = new Cell();
                cell.setRowAndCol(spreadSelector.getStartRow(), spreadSelector.getStartCol());
            }
            // 验证当前单元格是否存在变量里面 如果存在则给出提示，不允许在同一个单元格中多次插入变量
            boolean hasVar = RepCacheService.ins().cellHasRuntimeVar(sheet, cell);
            if (hasVar) {
                rptTplview.showTipNotification(
                    ResManager.loadKDString("一个单元格只允许插入一个变量。", "ReportConfFormHelper_0", "sihc-soehrr-business", new Object[0]));
                // 向模板信息页回传表单动作
                view.sendFormAction(rptTplview);
                // Returning here keeps both the cell text and the cache untouched.
                return;
            }
            // 其他情况，只更新当前sheet中的变量
            RepRuntimeVar reportVar = new RepRuntimeVar(cell, rptTplview.getModel().getDataEntity(true), classifyVar);

            // 单元格已有值时，变量追加到原值之后
            Object cellValue = cell.getValue();
            // Existing text is kept in front: a cell holding "Total:" with variable name dept
            // becomes "Total:#{dept}", while an empty cell becomes just "#{dept}".
            varName = (HRObjectUtils.isEmpty(cellValue) ? "" : cellValue) + varName;
            cell.setValue(varName);
            // Order matters: the DTO is registered in the invoker before the sheet cache is saved
            // to the page cache, and the client is updated last with the same string stored in the
            // cell.
            sheet.getInvoker().setCacheDto(reportVar);
            sheet.setSheetCache(view.getPageCache());
            cellParam.put(spreadSelector, varName);
            UpdCellsValCommand command = new UpdCellsValCommand(cellParam);
            command.invokeMethod(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey());
        }
    }

    /**
     * Only the first dynamic summary area found in the cache is checked. A selection inside it
     * must start in that area's first column: with an area starting at column 2, a selection
     * starting at column 3 is rejected, while column 2 or a selection outside the area passes.
     */
    public TipContent canInsertVar(SpreadModelParam spreadModelParam) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        // 从缓存中获取动态区域
        List<AreaSettingDto> dynamicSummaryAreas =
            RepCacheService.ins().getExistAreaByType(sheetManager.getInvoker(), AreaSettingEnum.DYNAMIC_SUMMARY);
        SpreadSelector tarSelector = spreadModelParam.getSelector();
        if (HRCollUtil.isNotEmpty(dynamicSummaryAreas)) {
            AreaSettingDto dyArea = dynamicSummaryAreas.get(0);
            SpreadSelector dySelector = dyArea.convert2Selector();
            if (tarSelector.checkIsInArea(dySelector) && tarSelector.getStartCol() != dySelector.getStartCol()) {
                return TipContent.error(ResManager.loadKDString("罗列汇总时，只有动态罗列区中首列允许插入变量。", "RptTplVarService_0", "sihc-soehrr-business", new Object[0]));
            }
        }
        return TipContent.success();
    }

    /**
     * 清除当前sheet中所有的变量，防止出现多余的变量标识
     * 
     * @param vars 当前sheet中所有变量
     * @param spreadParam 参数对象
     */
    public void clearAllVarsForSpread(List<RepRuntimeVar> vars, SpreadModelParam spreadParam) {
        // 单元格地址
        Map<SpreadSelector, Object> param = Maps.newHashMapWithExpectedSize(vars.size());

        // Each variable's cached cell supplies only the row and column; the current value is read
        // from the sheet at that position.
        for (RepRuntimeVar var : vars) {
            // 主要用到行列忽略名称
            Cell cell = var.getCell();
            // 获取当前sheet中相应单元格
            SheetManager sheetManager = spreadParam.getSheetManager();
            // The value is read from the sheet's own cell, not from the variable's cached cell.
            Cell sheetManagerCell = sheetManager.getCell(cell.getRow(), cell.getCol());
            if (Objects.isNull(sheetManagerCell)) {
                continue;
            }
            // 获取当前单元格中的值
            Object cellValue = sheetManagerCell.getValue();
            // 校验当前单元格的数值是否有变量标识
            if (cellValue instanceof String && HRStringUtils.isNotEmpty((String)cellValue)) {
                String strValue = (String)cellValue;
                // Requires a "}" after the first "#{", so a lone "#{" with no closing brace is
                // left alone.
                if (strValue.contains("#{") && strValue.lastIndexOf("}") > strValue.indexOf("#{")) {
                    // Everything from the first "#{" to the last "}" is cut: "Total:#{a}x" becomes
                    // "Total:x", and "a#{x}b#{y}c" becomes "ac".
                    strValue = strValue.substring(0, strValue.indexOf("#{"))
                        + strValue.substring(strValue.lastIndexOf("}") + 1);
                    // 添加到参数
                    param.put(sheetManagerCell.toSelector(), strValue);
                    // 生成命令对象并执行
                    new UpdCellsValCommand(param).invokeMethod(spreadParam);
                }
            }
        }
    }

    /**
     * 当删除行时变量参数需要进行更新，变量存储的位置信息已经变化。
     * 
     * @param spreadModelParam spread传参数对象
     * @param selectIndexList 选中的行或列坐标
     */
    public void updateVarDeleteRow(SpreadModelParam spreadModelParam, List<Integer> selectIndexList) {
        // 1.处理spread 因为这里的参数用的神直接是选中数组，要是删除多行的话，那么下面每删除一行，坐标就发生变化了。
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        // The map passed to the command is shared across loop iterations, so each command resends
        // every cell changed so far.
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        // Counts rows already deleted. Each earlier deletion shifts later rows up by one, so the
        // indexes are expected in ascending order: for [2, 5], row 2 is deleted first, then index
        // 4, which was originally row 5.
        int count = 0;
        for (Integer index : selectIndexList) {
            index = index - count;
            // Clamps an adjusted index below zero to the first row before deleting.
            if (index < 0) {
                index = 0;
            }
            selectDataTable.deleteRow(index);
            count++;
        }
        // The table is refreshed once, after all deletions.
        selectDataTable.refreshTable();
        // The cache is walked with the same adjusted indexes used for the table, so positions stay
        // consistent with what was deleted.
        for (RepRuntimeVar var : allVars) {
            // Variables already marked for deletion keep their state and position.
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();
            int delCount = 0;

            // Trace for deleting [2, 5]: a variable at row 7 drops to 6 past index 2, then to 5
            // past the adjusted index 4. A variable at row 5 drops to 4, then equals the adjusted
            // index 4 and is marked DELETE.
            for (Integer index : selectIndexList) {
                index = index - delCount;
                if (row == index) {
                    var.setOperate(OperateEnum.DELETE);
                    break;
                }
                if (row > index) {
                    // A moved variable is marked ADD so its new position is saved; variables above
                    // every deleted row keep their operate state.
                    var.setOperate(OperateEnum.ADD);
                    row--;
                    varCell.setRowAndCol(row, col);
                    var.updateRowAndCol(varCell);
                }
                delCount++;
            }
        }
        // 更新缓存
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * 当新增行时，变量信息存储位置发生变化了，这里要进行更新处理
     * 
     * @param spreadModelParam
     * @param selectIndexList
     * @param count
     */
    public void updateVarInsertRow(SpreadModelParam spreadModelParam, List<Integer> selectIndexList, int count) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        // Each selected index gets count rows inserted at index, index+1, … index+count-1.
        for (Integer index : selectIndexList) {
            for (int i = 0; i < count; i++) {
                selectDataTable.insertRow(index + i);
            }
        }
        selectDataTable.refreshTable();
        // Variables marked DELETE are skipped, so their stored positions are not shifted.
        for (RepRuntimeVar var : allVars) {
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();

            // For one index the variable moves down by count when it sits at or below that index.
            // With index 3 and count 2, row 3 goes to 4, then to 5, and row 4 goes to 6, while row
            // 2 stays put and keeps its operate state.
            for (Integer index : selectIndexList) {
                for (int i = 0; i < count; i++) {
                    int key = index + i;
                    if (row >= key) {
                        var.setOperate(OperateEnum.ADD);
                        row++;
                        varCell.setRowAndCol(row, col);
                        var.updateRowAndCol(varCell);
                    }
                }
            }
        }
        // 更新缓存
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * 当新增列时，变量缓存中的列信息要进行更新
     * 
     * @param spreadModelParam
     * @param selectIndexList id集合
     * @param count
     */
    public void updateVarInsertCol(SpreadModelParam spreadModelParam, List<Integer> selectIndexList, int count) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        // Same pattern as row insertion, applied to columns: count columns are inserted starting
        // at each selected index.
        for (Integer index : selectIndexList) {
            for (int i = 0; i < count; i++) {
                selectDataTable.insertCol(index + i);
            }
        }
        selectDataTable.refreshTable();
        for (RepRuntimeVar var : allVars) {
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();

            // Trace with index 1 and count 2: a variable at column 1 becomes 2, then 3, so it
            // shifts by count; column 0 is unchanged.
            for (Integer index : selectIndexList) {
                for (int i = 0; i < count; i++) {
                    int key = index + i;
                    if (col >= key) {
                        col++;
                        varCell.setRowAndCol(row, col);
                        var.updateRowAndCol(varCell);
                        // Unlike the row version, the operate flag is set after the position
                        // update; the result is the same.
                        var.setOperate(OperateEnum.ADD);
                    }
                }
            }
        }

        // 更新缓存
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * 当删除列时，变量缓存中的列信息要进行更新
     * 
     * @param spreadModelParam
     * @param selectIndexList id集合
     */
    public void updateVarDeleteCol(SpreadModelParam spreadModelParam, List<Integer> selectIndexList) {
        // 1.处理spread 因为这里的参数用的神直接是选中数组，要是删除多行的话，那么下面每删除一行，坐标就发生变化了。
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        // As with rows, each earlier deletion shifts later columns left, so selected columns are
        // expected in ascending order and adjusted by the number already removed.
        int count = 0;
        for (Integer index : selectIndexList) {
            index = index - count;
            if (index < 0) {
                index = 0;
            }
            selectDataTable.deleteCol(index);
            count++;
        }

        selectDataTable.refreshTable();
        for (RepRuntimeVar var : allVars) {
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();
            int delCount = 0;

            // Trace for deleting columns [1, 3]: a variable at column 4 goes to 3, then to 2. A
            // variable at column 3 goes to 2, then matches the adjusted index 2 and is marked
            // DELETE.
            for (Integer index : selectIndexList) {
                index = index - delCount;
                if (col == index) {
                    var.setOperate(OperateEnum.DELETE);
                    break;
                }
                if (col > index) {
                    col--;
                    varCell.setRowAndCol(row, col);
                    var.updateRowAndCol(varCell);
                    var.setOperate(OperateEnum.ADD);
                }
                delCount++;
            }
        }
        // 更新缓存
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * 判断当前字符串中是否存在模板变量
     * 
     * @param val
     * @return 若存在则true，否则false
     */
    public boolean isMatchVar(String val) {
        // The reluctant ".+?" needs at least one character between the braces, so "#{}" does not
        // match. find() succeeds if a marker appears anywhere, for example in "Total:#{dept}".
        String regex = "#\\{.+?\\}";
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(val);
        return matcher.find();
    }

    /**
     * 从样本spread中解析变量
     *
     * @param sheetManager 工作簿管理对象
     * @param spreadJsonObject 样本文件中文件信息转换
     * @param rptTpl 模板对象
     * @return 变量缓存集合
     */
    public List<RepRuntimeVar> parseSampleVar(SheetManager sheetManager, JSONObject spreadJsonObject,
        DynamicObject rptTpl) {
        DynamicObject reportClassify = rptTpl.getDynamicObject("reportclassify");
        DynamicObject[] classifyVars = getInstance().queryByClassify((Long)reportClassify.getPkValue());
        // Common variables are added first and classify variables after, so with the merge keeping
        // the later value, a classify variable replaces a common one of the same name.
        DynamicObject[] commonVars = getInstance().queryByClassify(0L);
        List<DynamicObject> vars = Lists.newArrayList(commonVars);
        vars.addAll(Lists.newArrayList(classifyVars));

        Map<String, DynamicObject> varMap = vars.stream().collect(
            Collectors.toMap(var -> "#{" + var.getString("name") + "}", var -> var, (k, v) -> v));
        // Already cached runtime variables, including those marked DELETE, are indexed by cell so
        // deleted ones can be filtered out below; duplicate cells keep the first entry.
        List<RepRuntimeVar> allocateRuntimeVars =
            sheetManager.getInvoker().getAllByEntityId("soehrr_rpttplvar");
        Map<Cell, RepRuntimeVar> varMapCells = allocateRuntimeVars.stream()
            .collect(Collectors.toMap(RepRuntimeVar::getCell, var -> var, (k1, k2) -> k1));

        // The data table is keyed by row-number strings, each holding a map keyed by column-number
        // strings.
        JSONObject dataTable = SpreadJsonHelper.getDataTable(spreadJsonObject, rptTpl.getString("number"));
        List<RepRuntimeVar> result = Lists.newArrayListWithExpectedSize(10);
        // 遍历spread保存为样本得到的单元格数据 查找指定的变量
        for (Map.Entry<String, Object> tableEntry : dataTable.entrySet()) {
            String rowKey = tableEntry.getKey();
            JSONObject colsJsonList = (JSONObject)tableEntry.getValue();
            if (colsJsonList == null) {
                continue;
            }
            for (Map.Entry<String, Object> colEntry : colsJsonList.entrySet()) {
                // 如果是匹配的模板变量就记录进缓存
                String colKey = colEntry.getKey();
                JSONObject colJsonObject = (JSONObject)colEntry.getValue();
                if (null == colJsonObject) {
                    continue;
                }
                String cellValue = SoehrrCommonUtils.getCellValStr(colJsonObject);
                if (HRStringUtils.isEmpty(cellValue)) {
                    continue;
                }
                boolean matchVar = isMatchVar(cellValue);
                if (matchVar) {
                    // Row and column keys are parsed as integers, so a non-numeric key throws
                    // NumberFormatException.
                    Cell cell =
                        new Cell().setRowAndCol(Integer.parseInt(rowKey), Integer.parseInt(colKey));
                    RepRuntimeVar repRuntimeVar = varMapCells.get(cell);
                    // 只过滤删除的
                    if (Objects.nonNull(repRuntimeVar)) {
                        if(repRuntimeVar.getOperate() == OperateEnum.DELETE) {
                            continue;
                        }
                    }
                    String varStr = String.valueOf(cellValue);
                    // The lookup needs the whole cell text to equal a marker. "#{dept}" matches,
                    // but "Total:#{dept}" passes isMatchVar, finds no entry and is skipped.
                    DynamicObject classifyVar = varMap.get(varStr);
                    if (HRObjectUtils.isEmpty(classifyVar)) {
                        continue;
                    }
                    // New RepRuntimeVar objects are only returned; this method does not register
                    // them in the invoker.
                    RepRuntimeVar reportVar = new RepRuntimeVar(cell, rptTpl, classifyVar);
                    result.add(reportVar);
                }
            }
        }
        return result;
    }

    /**
     * 非周期模板时，从spread数据中删除所属期间变量
     *
     * @param spreadParam spread组件参数
     * @param spreadJson spread json字符串
     * @param isReloadSpreadControl 需重新加载spread控件时递增的计数
     * @param isModifyAllocate 是否将变量标记为删除并更新缓存
     * @return 更新后的json数据
     */
    public String deleteBelongPeriodVars(SpreadModelParam spreadParam, String spreadJson,
        AtomicInteger isReloadSpreadControl, boolean isModifyAllocate) {
        IFormView view = spreadParam.getView();
        // The sample page keeps the template in its parent view's model. If that parent is
        // missing, the JSON is returned unchanged.
        boolean isSampleView = "soehrr_rptsample".equals(view.getEntityId());
        if (isSampleView) {
            view = view.getParentView();
            if (view == null) {
                return spreadJson;
            }
        }
        IDataModel dataModel = view.getModel();
        // 读取模板分类，判断是否为周期模板
        DynamicObject rptTplClassify = dataModel.getDataEntity()
            .getDynamicObject("reportclassify");
        // Only the "iscycrpt" flag of the template's classify decides whether the filtered
        // variables are kept.
        boolean isCycRpt = rptTplClassify.getBoolean("iscycrpt");
        // 找到所有模板运行变量
        List<RepRuntimeVar> rptVars = spreadParam.getSheetManager().getInvoker()
            .getAllEnableByEntityId("soehrr_rpttplvar");
        // 找到其中的所属期间变量
        List<RepRuntimeVar> belongVars =
            rptVars.stream().filter(rptVar -> rptVar.getInsertValId() == 1930583106167799808L)
                .collect(Collectors.toList());
        // 要删除的变量不为空且不为周期模板 通过id判断是否为所属变量
        if (HRCollUtil.isNotEmpty(belongVars) && !isCycRpt) {
            // 拼接删除变量
            String varTpl = "#{" + belongVars.get(0).getVarName() + "}";
            String rptTplNumber = (String)dataModel.getValue("number");
            JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
            // 通过报表信息获取表格json信息
            JSONObject dataTable = SpreadJsonHelper.getDataTable(spreadJsonObject, rptTplNumber);
            // 遍历所有所属期间变量 在dataTable中找到相应数据 删除所属期间模板变量
            for (RepRuntimeVar var : belongVars) {
                Cell varCell = var.getCell();
                // 找到行
                String rStr = String.valueOf(varCell.getRow());
                // Variables whose row or column is missing in the data table are skipped, and
                // their operate state is left unchanged.
                JSONObject row = dataTable.getJSONObject(rStr);
                if (Objects.isNull(row)) {
                    continue;
                }
                // 找到列
                String cStr = String.valueOf(varCell.getCol());
                JSONObject col = row.getJSONObject(cStr);
                if (Objects.isNull(col)) {
                    continue;
                }
                // 拿到变量旁的值
                String cellValStr = SoehrrCommonUtils.getCellValStr(col);
                // 去除变量标识
                cellValStr = cellValStr.replace(varTpl, "");
                // 更改值
                SoehrrCommonUtils.putCellValue(col, cellValStr);
                // Marking DELETE happens only on request, and the cache is saved once, after the
                // loop, through the original spread view.
                if (isModifyAllocate) {
                    var.setOperate(OperateEnum.DELETE);
                }
            }
            // 更换表格json数据
            spreadJson = GzipTools.transObjToSpreadJson(spreadJsonObject);
            // The counter is optional and goes up once per call that rewrites the JSON, however
            // many variables were removed.
            if (null != isReloadSpreadControl) {
                isReloadSpreadControl.incrementAndGet();
            }
            if (isModifyAllocate) {
                spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
            }
        }
        // Returns the input string untouched when no variables matched the id or the classify is
        // cyclic.
        return spreadJson;
    }
}
