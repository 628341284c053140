/*
 * Reads and matches quick-fill configurations stored in soehrr_rapidaccess. The QueryInitCache
 * methods load them by entry ids, report configuration or template ids. queryForSolution pairs
 * each template's configuration with its fill area and keeps only configurations that reach into
 * that area. getSetConfCells expands row and column conditions into cells, and
 * getDataStrategysClassify reads a classification's data strategies. One shared instance is
 * reached through ins().
 */
package kd.sihc.soehrr.business.domain.quickfill;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.model.autogetnum.RowDim;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;

/**
 * @Description 数据快速填报配置
 */
public class RapidAccessService extends HRBaseServiceHelper implements QueryInitCache {

    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam,
            DynamicObject oldRptTpl, String newRptTplNumber) {

    }

    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        // Matched on repentryid.
        QFilter and = new QFilter("repentryid", "in", rptEntryIds);
        return loadDynamicObjectArray(and.toArray());
    }

    /**
     * 根据RepConfId查询
     *
     * @param reportConfId     reportConfId
     * @param currentEntryId   当前版本id
     */
    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        QFilter[] qFilters = HrrQfilterUtils
            .eqReportConf(reportConfId, currentEntryId);
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove elements.
        DynamicObject[] rapidAccesses = loadDynamicObjectArray(qFilters);
        return Arrays.asList(rapidAccesses);
    }

    /**
     * 获取缓存类名
     *
     * @return String
     */
    @Override
    public String getCacheClass() {
        return RapidAccessDto.class.getName();
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplId) {
        // Matched on reportconfid.
        QFilter and = new QFilter("reportconfid", "in", rptTplId);
        return super.loadDynamicObjectArray(new QFilter[]{and});
    }

    /**
     * Reads the configuration from the sheet's cache invoker, not from the database.
     */
    public RapidAccessDto getRapidAccessByView(IFormView rptTplView) {
        SheetManager sheetManager = SheetManager.getSheetFromView(rptTplView);
        CacheObjInvoker invoker = sheetManager.getInvoker();
        return AutoGetNumFormHelper.getRapidAccessByCache(invoker);
    }

    /**
     * The argument maps template id to entry id. The result holds a configuration only for
     * templates that have a fill or dynamic-summary area and a configuration touching it. All
     * other templates are absent.
     */
    public Map<Long, RapidAccessDto> queryForSolution(Map<Long, Long> rptTplAndEntryIds) {
        // 快速填报配置
        List<Long> rptTplIds = Lists.newArrayList(rptTplAndEntryIds.values());
        // Loaded by the entry ids (the map values) despite the list's name, then keyed by
        // reportconfid.id. When two configurations share a key, the later one is kept.
        DynamicObject[] rapidAccessDies = this.loadByRptEntryIds(rptTplIds);
        Map<Long, DynamicObject> rptTplMapRapidAccess = Arrays.stream(rapidAccessDies)
            .collect(Collectors.toMap(ra -> ra.getLong("reportconfid.id"), ra -> ra, (k, v) -> v));

        // 填报区域
        DynamicObject[] areaList = RptTplAreaService.ins()
            .loadByRptEntryIds(new ArrayList<>(rptTplAndEntryIds.values()),
                Lists.newArrayList(AreaSettingEnum.FILL, AreaSettingEnum.DYNAMIC_SUMMARY));
        // Collectors.toMap has no merge function here, so it throws IllegalStateException if one
        // entry id has more than one such area.
        Map<Long, DynamicObject> areaMap = Arrays.stream(areaList)
            .collect(Collectors.toMap(area -> area.getLong("repentryid"), area -> area));

        Map<Long, RapidAccessDto> result = Maps.newHashMapWithExpectedSize(rptTplAndEntryIds.size());
        for (Map.Entry<Long, Long> idEntry : rptTplAndEntryIds.entrySet()) {

            Long rptTplId = idEntry.getKey();
            if (!areaMap.containsKey(idEntry.getValue())) {
                continue;
            }

            // 填报区域 开始行 开始列 结束行 结束列
            SpreadSelector selector = new SpreadSelector(areaMap.get(idEntry.getValue()).getString("areapoint"));

            DynamicObject rapidAccessDy = rptTplMapRapidAccess.get(rptTplId);
            if (HRObjectUtils.isEmpty(rapidAccessDy)) {
                continue;
            }

            RapidAccessDto rapidAccessDto = new RapidAccessDto();
            rapidAccessDto.dyConvert2Dto(rapidAccessDy);

            List<ColIndex> colIndexs = rapidAccessDto.getColIndexs();
            List<RowDim> rowDims = rapidAccessDto.getRowDims();

            // 校验列
            boolean isInArea = false;
            // A column counts when it lies inside the area, bounds included, and has a non-zero
            // value or a condition. Example: for columns 2 to 6, column 4 with value 0 and no
            // condition does not count, and column 7 never counts.
            if (colIndexs != null) {
                for (ColIndex colIndex : colIndexs) {
                    int col = colIndex.getCol();
                    if (!(col < selector.getStartCol() || col > selector.getEndCol())
                            && (colIndex.getColValue() != 0 || HRStringUtils.isNotEmpty(colIndex.getColCondition()))) {
                        isInArea = true;
                        break;
                    }
                }
            }

            // 列没匹配上，校验行
            if (!isInArea && rowDims != null) {
                // Rows are checked only when no column counted. Any row inside the area bounds is
                // enough, and no condition is checked.
                for (RowDim rowDim : rowDims) {
                    int row = rowDim.getRow();
                    if (!(row < selector.getStartRow() || row > selector.getEndRow())) {
                        isInArea = true;
                        break;
                    }
                }
            }


            if (isInArea) {
                result.put(rptTplId, rapidAccessDto);
            }
        }
        return result;
    }

    /**
     * 获取配置的所有单元格
     *
     * @param rapidAccessDto rapidAccessDto
     * @param isCheckRowNull 是否检查行条件
     * @return List<Cell>
     */
    public List<Cell> getSetConfCells(RapidAccessDto rapidAccessDto, boolean isCheckRowNull) {
        // Builds every pairing of rows with the columns that carry a condition, row by row.
        // Example: 2 rows and 3 columns of which 2 have conditions give 4 cells. A condition
        // counts as empty when it is blank or equals the empty filter JSON. With isCheckRowNull,
        // rows with such a condition are skipped as well.
        List<Cell> result = Lists.newArrayListWithExpectedSize(10);
        List<RowDim> rowDims = rapidAccessDto.getRowDims();
        for (RowDim rowDim : rowDims) {
            // 检查行条件是否为空，是则跳过
            if (isCheckRowNull && (HRStringUtils.isEmpty(rowDim.getRowCondition())
                    || "{\"filterRow\":[],\"forList\":false}".equals(rowDim.getRowCondition()))) {
                continue;
            }

            int row = rowDim.getRow();

            List<ColIndex> colIndexs = rapidAccessDto.getColIndexs();
            for (ColIndex colIndex : colIndexs) {
                String colCondition = colIndex.getColCondition();
                // 列条件不为空
                if (!HRStringUtils.isEmpty(colCondition) && !"{\"filterRow\":[],\"forList\":false}".equals(colCondition)) {
                    Cell cell = new Cell().setRowAndCol(row, colIndex.getCol());
                    result.add(cell);
                }
            }
        }

        return result;
    }

    /**
     * 薪酬报表分类数据策略
     *
     * @param rptClassifyId rptClassifyId
     * @return List<DynamicObject>
     */
    public List<DynamicObject> getDataStrategysClassify(long rptClassifyId) {
        HRBaseServiceHelper classifyServiceHelper = HRBaseServiceHelper
            .create("soehrr_reportclassify");
        DynamicObject rptClassify = classifyServiceHelper.loadSingle(rptClassifyId);
        // An unknown classification, or one without strategies, yields an empty modifiable list.
        if (HRObjectUtils.isEmpty(rptClassify)) {
            return new ArrayList<>(10);
        }
        DynamicObjectCollection dataStrategys = rptClassify
            .getDynamicObjectCollection("datastrategys");
        if (HRCollUtil.isEmpty(dataStrategys)) {
            return new ArrayList<>(10);
        }
        // Each strategy entry contributes its fbasedataid base-data object.
        return (List<DynamicObject>)dataStrategys.stream()
            .map(data -> data.getDynamicObject("fbasedataid")).collect(
                Collectors.toList());
    }

    /**
     * Binds the inherited helper to soehrr_rapidaccess.
     */
    public RapidAccessService() {
        super("soehrr_rapidaccess");
    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first call to ins(), and class
     * initialization makes that thread-safe.
     */
    private static class Instance {
        private static final RapidAccessService INSTANCE = new RapidAccessService();
    }

    public static RapidAccessService ins() {
        return RapidAccessService.Instance.INSTANCE;
    }


}
