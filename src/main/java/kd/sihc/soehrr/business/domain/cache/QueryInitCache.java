/*
 * Mixin for services that load report configuration rows and turn them into ReportCacheDto objects
 * of a class named at run time by getCacheClass. Implementers supply the row queries and the class
 * name, while the defaults handle the conversion and the empty-result cases.
 * getRptTplCacheByFillTask also checks the implementing class's canonical name to add extra
 * processing. For the validator service, it attaches a map from template number to name to each
 * rule; for the area service, it swaps in the report's fill area.
 */
package kd.sihc.soehrr.business.domain.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.common.dto.RepValidatorDto;

public interface QueryInitCache {

    Log LOG = LogFactory.getLog(QueryInitCache.class);

    /**
     * 单条dy转单条 可能出现类加载异常
     * @param dynamicObjects
     * @return List<ReportCacheDto>
     */
    default List<ReportCacheDto> convertCacheDto(List<DynamicObject> dynamicObjects) {
        // Each row is turned into a new instance created by reflection, so getCacheClass must name
        // a ReportCacheDto subtype that has an accessible no-arg constructor.
        List<ReportCacheDto> cacheDtoList = Lists.newArrayListWithExpectedSize(dynamicObjects.size());
        try {
            for (DynamicObject dy : dynamicObjects) {
                Class<?> clazz = Class.forName(getCacheClass());
                ReportCacheDto cacheDto = (ReportCacheDto) clazz.newInstance();
                cacheDto.dyConvert2Dto(dy);
                cacheDtoList.add(cacheDto);
            }
            return cacheDtoList;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            LOG.error("QueryInitCache.getReportCacheData has error", ex);
            throw new KDBizException(CusExceptionEnum.DATA_ERROR.getName());
        }
    }

    /**
     * 根据当前套披露管理获取报表的缓存
     * @param reportConfId
     * @param currentEntryId
     * @return
     */
    default List<? extends ReportCacheDto> getReportCacheData(long reportConfId, long currentEntryId) {
        List<DynamicObject> dynamicObjects = queryByRepConfId(reportConfId, currentEntryId);
        // When the lookup yields no rows, an empty list is returned without calling getCacheClass
        // at all.
        if (HRCollUtil.isEmpty(dynamicObjects)) {
            return Collections.emptyList();
        }

        return convertCacheDto(dynamicObjects);
    }

    default List<? extends ReportCacheDto> getRptTplCacheByFillTask(long fillTaskId) {
        DynamicObject[] reports = ReportService.ins().queryTplByFillTask(fillTaskId);
        if (HRArrayUtils.isEmpty(reports)) {
            return Collections.emptyList();
        }

        // One entry id is collected per report row of the fill task, so the same id can appear
        // more than once in this list.
        List<Long> rptEntryIds = Arrays.stream(reports).map(report->report.getLong("repentryid")).collect(Collectors.toList());

        LOG.info("QueryInitCache.getRptTplCacheByFillTask fillTaskId = {} , rptEntryIds= {} ", fillTaskId, rptEntryIds);
        // The runtime class of the implementer, not a parameter, decides which of the branches
        // below runs; any other implementer gets the converted list unchanged.
        String canonicalName = getClass().getCanonicalName();
        List<ReportCacheDto> cacheDtoList = queryRptTplConfByEntryIds(rptEntryIds);

        // Two passes: the first records which sheet numbers each rule's expression uses, then a
        // single query loads all distinct numbers, and the second pass gives each rule only the
        // names it needs. Example: rule 1 uses {A,B} and rule 2 uses {B,C}; the query runs for
        // [A,B,C], and if C has no template with a name, rule 2 gets only {B→name of B}.
        if (HRStringUtils.equals(canonicalName, RptTplValidatorService.class.getCanonicalName())) {
            List<String> rptTplNumbers = Lists.newArrayListWithExpectedSize(16);
            Map<Long, Set<String>> ruleMapRptNumber = Maps.newHashMapWithExpectedSize(cacheDtoList.size());
            for (ReportCacheDto cacheDto : cacheDtoList) {
                RepValidatorDto verRuleDto = (RepValidatorDto) cacheDto;
                Set<String> splitSheetNumbers = RptTplValidatorService.getInstance().getExpressionSheetNumbers(verRuleDto);
                ruleMapRptNumber.put(cacheDto.getId(),splitSheetNumbers);
                rptTplNumbers.addAll(splitSheetNumbers);
            }
            List<String> paramNumbers = rptTplNumbers.stream().distinct().collect(Collectors.toList());
            DynamicObject[] rptTpls = RptTplService.getInstance().queryFieldByNumbers(paramNumbers);
            // Collectors.toMap throws if two templates share a number or a name is null, so
            // numbers must be unique in the query result.
            Map<String, String> numberMapName = Arrays.stream(rptTpls).collect(Collectors.toMap(rt->rt.getString("number"), rt->rt.getString("name")));

            for (ReportCacheDto cacheDto : cacheDtoList) {
                RepValidatorDto verRuleDto = (RepValidatorDto) cacheDto;
                Set<String> ruleHasRptNumbers = ruleMapRptNumber.get(verRuleDto.getId());
                Map<String,String> expNumberMapName = Maps.newHashMapWithExpectedSize(ruleHasRptNumbers.size());
                for (String ruleHasRptNumber : ruleHasRptNumbers) {
                    String rptTplName = numberMapName.get(ruleHasRptNumber);
                    if (HRStringUtils.isNotEmpty(rptTplName)) {
                        expNumberMapName.put(ruleHasRptNumber, rptTplName);
                    }
                }
                verRuleDto.setNumberMapNames(expNumberMapName);
            }
        } else if (HRStringUtils.equals(canonicalName, RptTplAreaService.class.getCanonicalName())) {
            // Keyed by report entry id; when two report rows carry the same repentryid, the first is kept.
            Map<Long, DynamicObject> entryIdMapReport = Arrays.stream(reports).collect(Collectors.toMap(report->report.getLong("repentryid"), report->report, (first, second) -> first));

            // Only FILL and DYNAMIC_SUMMARY areas are adjusted; other area settings keep their
            // configured area point.
            List<ReportCacheDto> fillAreas = cacheDtoList.stream().filter(dto -> {
                AreaSettingDto areaSettingDto = (AreaSettingDto) dto;
                AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
                if (areaSetting == AreaSettingEnum.FILL || areaSetting == AreaSettingEnum.DYNAMIC_SUMMARY) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            for (ReportCacheDto cacheDto : fillAreas) {
                AreaSettingDto areaSettingDto = (AreaSettingDto) cacheDto;

                long repEntryId = areaSettingDto.getRepEntryId();
                DynamicObject report = entryIdMapReport.get(repEntryId);
                if (!HRObjectUtils.isEmpty(report)) {
                    String reportFillArea = report.getString("fillarea");
                    // Example: an area configured at point P whose report has fillarea F ends with
                    // originAreaPoint P and areaPoint F; an empty fillarea leaves P in place.
                    if (HRStringUtils.isNotEmpty(reportFillArea)) {
                        String areaPoint = areaSettingDto.getAreaPoint();
                        areaSettingDto.setOriginAreaPoint(areaPoint);
                        areaSettingDto.setAreaPoint(reportFillArea);
                    }
                }
            }
        }

        // The DTOs were changed in place, so the returned list holds the same objects the branches
        // above adjusted.
        return cacheDtoList;
    }

    default List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> rptEntryIds) {
        DynamicObject[] dynamicObjects = loadByRptEntryIds(rptEntryIds);
        // The array is cloned so the list returned is not backed by the array the implementation
        // handed back.
        return convertCacheDto(Arrays.asList(dynamicObjects.clone()));
    }

    DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds);

    List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId);

    String getCacheClass();

    DynamicObject[] queryByRptTplId(List<Long> rptTplIds);

    default List<? extends ReportCacheDto> getRptTplAllConfData(List<Long> rptTplIds) {
        List<DynamicObject> dynamicObjects = Arrays.asList(queryByRptTplId(rptTplIds));
        // An empty result array gives an empty list, again before getCacheClass is called.
        if (HRCollUtil.isEmpty(dynamicObjects)) {
            return Collections.emptyList();
        }
        return convertCacheDto(dynamicObjects);
    }

    void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam, DynamicObject dynamicObject, String copyNumber);
}
