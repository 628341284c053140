/*
 * Builds fill tasks and their report records for a collect task, either by filling in tasks for a
 * whole solution or by reissuing tasks to chosen units later. For each execution unit it merges
 * the first sheet of every assigned report template's spreadsheet JSON into one gzip-compressed
 * workbook and stores it on the fill task. It also creates one report row per template and unit,
 * saves both entities, and records added units back on the collect task. After saving, a
 * background job pulls fill data for the new tasks. Reissue first checks for unfinished reports
 * that would be duplicated, then writes everything inside one transaction.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskNoticeParam;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskReq;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskRes;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.thread.SIHCThreadExecutor;
import kd.sihc.soebs.business.thread.SIHCUnifiedTaskTypeEnum;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.application.MsgSendService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.publish.PublishGenReportBO;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.publish.PublishGenReportListService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers serve the solution-wide path. Instance methods serve reissue and use the
 * instance-held fill task helper, so a caller needs an object only for those.
 */
public class FillTaskApplicationService {
    /**
     * Shared helper for the report entity, used both to create blank report objects and to load or
     * save reports.
     */
    private static final HRBaseServiceHelper REPORT_HELPER = new HRBaseServiceHelper("soehrr_report");
    private static final RptTplQueryService RPTTPLQUERYSERVICE = new RptTplQueryService();
    /**
     * Loads template version entries whose compressed spreadsheet JSON is merged into fill task
     * content.
     */
    private static final RptTplService rptTplService = RptTplService.getInstance();
    private static Log LOG = LogFactory.getLog(FillTaskApplicationService.class);
    /**
     * Instance field, unlike the other helpers, so each service object has its own fill task
     * helper for generating, numbering and saving fill tasks.
     */
    private HRBaseServiceHelper FILLTASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    public FillTaskApplicationService() {
    }

    /**
     * Links already generated fill tasks to newly built report rows and gives each task its merged
     * template workbook. Tasks are matched to a solution by their solution id. Execution unit ids
     * pair each task with the per-org report and template lists from analysisFillObj. All reports
     * from all solutions are collected and saved in one call at the end. The fill tasks themselves
     * are only changed in memory, so the caller must save them.
     */
    public static void updateFillTask(DynamicObject[] solutions, List<DynamicObject> fillTasks) {
        // Accumulates report rows across every solution so that a single save covers them all.
        List<DynamicObject> allReports = Lists.newArrayListWithExpectedSize(10);
        List<Long> reportClassifys = Lists.newArrayListWithExpectedSize(solutions.length);
        // Gathers each solution's report classify id so that all matching templates load in one
        // query and not once per solution.
        Arrays.asList(solutions).forEach((solution) -> {
            reportClassifys.add(solution.getLong("reportclassify.id"));
        });
        DynamicObject[] rptTpls = RPTTPLQUERYSERVICE.queryRptTplByClasses(reportClassifys);
        Map<Long, DynamicObject> repTplMap = Maps.newHashMapWithExpectedSize(rptTpls.length);
        Arrays.asList(rptTpls).forEach((rptTpl) -> {
            repTplMap.put(rptTpl.getLong("id"), rptTpl);
        });
        // Each solution is handled on its own, but all of them feed the shared allReports list.
        Arrays.asList(solutions).forEach((solution) -> {
            DynamicObjectCollection fillObjs = solution.getDynamicObjectCollection("taskfillobjs");
            // Only the fill tasks whose solution id equals this solution's id take part. Tasks for
            // other solutions are ignored in this pass.
            List<DynamicObject> solutionFillTasks = (List)fillTasks.stream().filter((ft) -> {
                return ft.getLong("solution") == solution.getLong("id");
            }).collect(Collectors.toList());
            // Returns two maps keyed by org id: built report rows under ORGREPORT, and the
            // template objects each org must fill under ORGREPORTTEMPLATE.
            Map<String, Map<Long, List<DynamicObject>>> anaResult = analysisFillObj(solution, fillObjs, repTplMap);
            Map<Long, List<DynamicObject>> reportMap = (Map)anaResult.get("ORGREPORT");
            Map<Long, List<DynamicObject>> reportTemplate = (Map)anaResult.get("ORGREPORTTEMPLATE");
            // One new id is reserved per task of this solution, at the same position as the task.
            // A reserved id is used only when the task has no id yet.
            long[] ids = ORM.create().genLongIds("soehrr_filltask", solutionFillTasks.size());
            boolean isLarge = solution.getBoolean("islarge");
            // Maps template id to the chosen version entry id. Collectors.toMap without a merge
            // function throws IllegalStateException if two fill objects share a template id.
            Map<Long, Long> rptMapVersionId = (Map)fillObjs.stream().collect(Collectors.toMap((fo) -> {
                return fo.getLong("rpttpl.id");
            }, (fo) -> {
                return fo.getLong("repentryid");
            }));

            // The index walks solutionFillTasks and the reserved ids array in step, so ids[index]
            // belongs to the task at the same index.
            for(int index = 0; index < solutionFillTasks.size(); ++index) {
                DynamicObject fillTask = (DynamicObject)solutionFillTasks.get(index);
                long fillTaskId = fillTask.getLong("id");
                // An id of 0 marks a task that has never been saved. Such a task takes the
                // reserved id so that reports can point to it before it is stored.
                if (fillTaskId == 0L) {
                    fillTask.set("id", ids[index]);
                }

                // exeunit may be held as a reference object or as a bare id. When the reference
                // path gives 0, the raw field value is read as the org id instead.
                Long orgId = fillTask.getLong("exeunit.id");
                if (orgId == 0L) {
                    orgId = fillTask.getLong("exeunit");
                }

                // When the org has no template list the result is an empty string, so the task is
                // still given empty content.
                String taskJson = composeAllRptTemplate((List)reportTemplate.get(orgId), rptMapVersionId, isLarge);
                fillTask.set("trepcontent_tag", taskJson);
                List<DynamicObject> reports = (List)reportMap.get(orgId);
                // An org with no built reports only logs an error. Its task keeps the content set
                // above but gets no reports.
                if (HRCollUtil.isEmpty(reports)) {
                    LOG.error("updateFillTask reports is null, orgId:{}", orgId);
                } else {
                    Boolean isInsteadTask = fillTask.getBoolean("isinsteadtask");
                    if (isInsteadTask) {
                        // Instead tasks get their own copies of the reports
                        Iterator reportIterator = reports.iterator();

                        while(reportIterator.hasNext()) {
                            DynamicObject report = (DynamicObject)reportIterator.next();
                            DynamicObject reportCopy = REPORT_HELPER.generateEmptyDynamicObject();
                            HRDynamicObjectUtils.copy(report, reportCopy);
                            reportCopy.set("filltask", fillTask.getLong("id"));
                            reportCopy.set("insteadunit", fillTask.get("insteadunit"));
                            reportCopy.set("isinsteadtask", isInsteadTask);
                            allReports.add(reportCopy);
                        }
                    } else {
                        reports.forEach((report) -> {
                            report.set("filltask", fillTask.getLong("id"));
                        });
                        allReports.addAll(reports);
                    }
                }
            }

        });
        // One timestamp is taken for the whole batch. Every report is named template number plus
        // the same millisecond value, for example "RT01" + "1700000000000".
        String timestamp = String.valueOf(System.currentTimeMillis());
        allReports.forEach((report) -> {
            String rptTplNumber = report.getDynamicObject("rpttpl").getString("number");
            report.set("name", rptTplNumber + timestamp);
        });
        // All reports from all solutions are stored in one save call, made after every solution
        // has been processed.
        REPORT_HELPER.save((DynamicObject[])allReports.toArray(new DynamicObject[0]));
    }

    /**
     * Expands each fill object of a solution into one report per fill unit, grouped by the unit's
     * org id. It also records, for each org, the template objects it must fill, in the order met.
     * An org listed under two fill objects gets both templates and two reports.
     */
    private static Map<String, Map<Long, List<DynamicObject>>> analysisFillObj(DynamicObject solution, DynamicObjectCollection fillObjs, Map<Long, DynamicObject> tplMap) {
        Map<String, Map<Long, List<DynamicObject>>> result = Maps.newHashMapWithExpectedSize(2);
        Map<Long, List<DynamicObject>> orgRptTemplateMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, List<DynamicObject>> orgReportMap = Maps.newHashMapWithExpectedSize(16);
        // The current user is read once and set as creator on every report built here.
        long currentUserId = RequestContext.get().getCurrUserId();
        List<Long> rptVersionEntryIds = (List)fillObjs.stream().map((fo) -> {
            return fo.getLong("repentryid");
        }).collect(Collectors.toList());
        // Loads the template areas of the fill and dynamic-summary kinds for all version entries
        // in one query.
        DynamicObject[] rptAreas = RptTplAreaService.ins().loadByRptEntryIds(rptVersionEntryIds, Lists.newArrayList(new AreaSettingEnum[]{AreaSettingEnum.FILL, AreaSettingEnum.DYNAMIC_SUMMARY}));
        // Keyed by version entry id. When several areas share an entry id, the merge function
        // keeps the later one.
        Map<Long, DynamicObject> entryIdMapArea = (Map)Arrays.stream(rptAreas).collect(Collectors.toMap((area) -> {
            return area.getLong("repentryid");
        }, (area) -> {
            return area;
        }, (k, v) -> {
            return v;
        }));
        // For each fill object, the template name, classify and version entry id are read once and
        // reused for all its fill units.
        fillObjs.forEach((fillobj) -> {
            DynamicObjectCollection fillUnits = fillobj.getDynamicObjectCollection("fillunits");
            String reportName = fillobj.getDynamicObject("rpttpl").getString("name");
            DynamicObject reportClassify = fillobj.getDynamicObject("rpttpl").getDynamicObject("reportclassify");
            long rptVersionEntryId = fillobj.getLong("repentryid");
            fillUnits.forEach((fillUnit) -> {
                Long orgId = fillUnit.getDynamicObject("fbasedataid").getLong("id");
                List rpts;
                // Creates the org's template list on first use. Later fill objects for the same
                // org append to it.
                if (orgRptTemplateMap.containsKey(orgId)) {
                    rpts = (List)orgRptTemplateMap.get(orgId);
                } else {
                    rpts = Lists.newArrayListWithExpectedSize(10);
                    orgRptTemplateMap.put(orgId, rpts);
                }

                // The template object comes from the preloaded map. It is null if the template was
                // not returned for the solutions' classifies.
                DynamicObject rptTpl = (DynamicObject)tplMap.get(fillobj.getLong("rpttpl.id"));
                rpts.add(rptTpl);
                DynamicObject report = REPORT_HELPER.generateEmptyDynamicObject();
                Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(16);
                ignoreKeys.add("fillunits");
                // Copies every field of the fill object except fillunits, then overrides the
                // fields below with task-wide values.
                HRDynamicObjectUtils.copy(fillobj, report, ignoreKeys, false);
                report.set("name", reportName);
                report.set("status", "C");
                report.set("reportstatus", "A");
                report.set("disunit", solution.getDynamicObject("disunit"));
                report.set("enable", "1");
                report.set("creator", currentUserId);
                report.set("reportclassify", reportClassify);
                report.set("exeunit", fillUnit.getDynamicObject("fbasedataid"));
                report.set("org", solution.getDynamicObject("org"));
                report.set("year", solution.getString("year"));
                report.set("collecttask", solution.getLong("id"));
                report.set("iscurrentversion", "1");
                report.set("repentryid", rptVersionEntryId);
                // fillarea is set only when an area exists for this version entry. Otherwise it
                // keeps whatever the copy left.
                DynamicObject rptArea = (DynamicObject)entryIdMapArea.get(rptVersionEntryId);
                if (!HRObjectUtils.isEmpty(rptArea)) {
                    report.set("fillarea", rptArea.getString("areapoint"));
                }

                List reportList;
                if (orgReportMap.containsKey(orgId)) {
                    reportList = (List)orgReportMap.get(orgId);
                } else {
                    reportList = Lists.newArrayListWithExpectedSize(10);
                    orgReportMap.put(orgId, reportList);
                }

                reportList.add(report);
            });
        });
        // Callers read these two fixed keys back to get the report map and the template map.
        result.put("ORGREPORT", orgReportMap);
        result.put("ORGREPORTTEMPLATE", orgRptTemplateMap);
        return result;
    }

    /**
     * Builds one workbook JSON out of the first sheet of each template's chosen version, in list
     * order. A one-template list gives a one-sheet workbook. For more templates the first workbook
     * is kept as the base, and each later sheet is appended under its template number with a
     * rising index. Only the first sheet is selected. For templates A, B, C the sheets become
     * A(index 0, selected), B(1) and C(2), with sheetCount 3. An empty list or an empty first JSON
     * gives an empty string.
     */
    private static String composeAllRptTemplate(List<DynamicObject> rptList, Map<Long, Long> rptMapVersionId, boolean isLarge) {
        if (HRCollUtil.isEmpty(rptList)) {
            LOG.info("FillTaskApplicationService.composeAllRptTemplate rptList is null");
            return "";
        } else {
            DynamicObject firstRptTpl = (DynamicObject)rptList.get(0);
            // rptMapVersionId maps template id to version entry id. The entry found there holds
            // the template's compressed spreadsheet JSON in json_tag.
            DynamicObject newVersionEntry = rptTplService.getEntryById(firstRptTpl, (Long)rptMapVersionId.get(firstRptTpl.getLong("id")));
            String firstTemplateJson = newVersionEntry.getString("json_tag");
            if (HRStringUtils.isEmpty(firstTemplateJson)) {
                LOG.info("FillTaskApplicationService.composeAllRptTemplate firstTemplateJson is null");
                return "";
            } else {
                String firstUncompressJson = GzipTools.uncompressJson(firstTemplateJson);
                // OrderedField keeps keys in document order, so "first sheet" below means the
                // sheet written first in the stored JSON.
                JSONObject srcSheetJson = JSONObject.parseObject(firstUncompressJson, new Feature[]{Feature.OrderedField});
                // Only the first sheet of the first workbook is used. Any other sheets in it are
                // dropped when sheets is replaced below.
                JSONObject srcFirstSheet = (JSONObject)srcSheetJson.getJSONObject("sheets").values().iterator().next();
                // Lock flags are removed from cell and default styles of the sheet that will be
                // filled.
                removeLockStyle(srcFirstSheet);
                // For large solutions the lock flags are also removed from the workbook-level
                // named styles.
                if (isLarge) {
                    removeNameStyleLockStyle(srcSheetJson);
                }

                String result;
                // The single-template case skips selection and index handling because the sheet is
                // alone.
                if (rptList.size() == 1) {
                    srcSheetJson.put("sheets", MapInitHelper.ofMap(firstRptTpl.getString("number"), srcFirstSheet));
                    srcSheetJson.put("sheetCount", 1);
                    result = GzipTools.compressJson(srcSheetJson.toJSONString());
                    return result;
                } else {
                    // The base sheet becomes sheet 0 and the selected sheet. The sheet count is
                    // set up front to the full template count.
                    srcFirstSheet.put("isSelected", true);
                    srcFirstSheet.put("index", 0);
                    srcSheetJson.put("sheets", MapInitHelper.ofMap(firstRptTpl.getString("number"), srcFirstSheet));
                    srcSheetJson.put("sheetCount", rptList.size());
                    srcSheetJson.put("activeSheetIndex", 0);

                    // Append the first sheet of every further template to the combined workbook
                    for(int index = 1; index < rptList.size(); ++index) {
                        // Templates without a version id in the map are skipped, so they add no
                        // sheet.
                        DynamicObject otherRptTpl = (DynamicObject)rptList.get(index);
                        Long rptVersionId = (Long)rptMapVersionId.get(otherRptTpl.getLong("id"));
                        if (null != rptVersionId) {
                            DynamicObject entryById = rptTplService.getEntryById(otherRptTpl, rptVersionId);
                            String tarCompressJson = entryById.getString("json_tag");
                            String tarUncompressJson = GzipTools.uncompressJson(tarCompressJson);
                            JSONObject spreadJsonObject = JSONObject.parseObject(tarUncompressJson, new Feature[]{Feature.OrderedField});
                            JSONObject spreadSheets = (JSONObject)spreadJsonObject.get("sheets");
                            JSONObject tarFirstSheet = (JSONObject)spreadSheets.values().iterator().next();
                            removeLockStyle(tarFirstSheet);
                            if (isLarge) {
                                removeNameStyleLockStyle(spreadJsonObject);
                            }

                            // Named styles and names of each added workbook are merged into the
                            // base so that styles and names used by its sheet still resolve.
                            mergeNameStylesToSrc(srcSheetJson, spreadJsonObject.getJSONArray("namedStyles"));
                            mergeNamesToSrc(srcSheetJson, spreadJsonObject);
                            // Added sheets are never selected. Their index is their position in
                            // rptList.
                            tarFirstSheet.put("isSelected", false);
                            tarFirstSheet.put("index", index);
                            JSONObject sheets = srcSheetJson.getJSONObject("sheets");
                            sheets.put(((DynamicObject)rptList.get(index)).getString("number"), tarFirstSheet);
                        }
                    }

                    // Compression mirrors the uncompression above, so the stored content has the
                    // same form as template json_tag values.
                    String json = srcSheetJson.toJSONString();
                    result = GzipTools.compressJson(json);
                    return result;
                }
            }
        }
    }

    /**
     * Despite the parameter names, names flow from the second argument into the first: the
     * combined workbook. When the first has no names array, the second's array is put there as is.
     * Otherwise its entries are appended, with no check for duplicates.
     */
    private static void mergeNamesToSrc(JSONObject targetSpreadJsonObj, JSONObject srcSpreadJsonObj) {
        JSONArray targetNames = targetSpreadJsonObj.getJSONArray("names");
        JSONArray srcNames = srcSpreadJsonObj.getJSONArray("names");
        if (HRCollUtil.isEmpty(targetNames)) {
            if (HRCollUtil.isNotEmpty(srcNames)) {
                targetSpreadJsonObj.put("names", srcNames);
            }
        } else if (HRCollUtil.isNotEmpty(srcNames)) {
            targetNames.addAll(srcNames);
        }

    }

    /**
     * Strips the locked key from every cell style object and from the default data node style of
     * one sheet. Every row and column present in the dataTable is visited, whatever its key.
     * Sheets without a data node are left alone.
     */
    private static void removeLockStyle(JSONObject sheet) {
        JSONObject data = sheet.getJSONObject("data");
        if (!HRObjectUtils.isEmpty(data)) {
            JSONObject datatable = data.getJSONObject("dataTable");
            if (!datatable.isEmpty()) {
                // Every present row and cell is visited, so sparse row and column keys are handled.
                for(Object rowVal : datatable.values()) {
                    if (!(rowVal instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject rowObj = (JSONObject)rowVal;

                    for(Object colVal : rowObj.values()) {
                        if (!(colVal instanceof JSONObject)) {
                            continue;
                        }
                        JSONObject colObj = (JSONObject)colVal;
                        JSONObject styleObj = colObj.getJSONObject("style");
                        if (!HRObjectUtils.isEmpty(styleObj) && styleObj.containsKey("locked")) {
                            styleObj.remove("locked");
                        }
                    }
                }

                // The default data node is handled only when the dataTable is non-empty, because
                // this code sits inside that check.
                JSONObject defaultDataNode = data.getJSONObject("defaultDataNode");
                if (!defaultDataNode.isEmpty() && defaultDataNode.containsKey("style")) {
                    JSONObject styleObj = defaultDataNode.getJSONObject("style");
                    if (!HRObjectUtils.isEmpty(styleObj) && styleObj.containsKey("locked")) {
                        styleObj.remove("locked");
                    }

                }
            }
        }
    }

    /**
     * Called with the whole workbook JSON, not with a sheet. It removes locked from each named
     * style entry that is a JSON object and skips other entry types.
     */
    private static void removeNameStyleLockStyle(JSONObject sheet) {
        JSONArray srcNameStyles = sheet.getJSONArray("namedStyles");
        if (!HRCollUtil.isEmpty(srcNameStyles)) {
            Iterator nameStyleIterator = srcNameStyles.iterator();

            while(nameStyleIterator.hasNext()) {
                Object nameStyle = nameStyleIterator.next();
                if (nameStyle instanceof JSONObject) {
                    JSONObject style = (JSONObject)nameStyle;
                    if (!HRObjectUtils.isEmpty(style) && style.containsKey("locked")) {
                        style.remove("locked");
                    }
                }
            }
        }

    }

    /**
     * Merges a workbook's named styles into the combined workbook. If the combined workbook has
     * none, the incoming array is put in directly. Otherwise each incoming style is appended when
     * its name is not already present in the combined workbook.
     */
    public static void mergeNameStylesToSrc(JSONObject srcSheetJson, JSONArray tarNameStyles) {
        if (!HRCollUtil.isEmpty(tarNameStyles)) {
            JSONArray srcNameStyles = srcSheetJson.getJSONArray("namedStyles");
            if (HRCollUtil.isEmpty(srcNameStyles)) {
                srcSheetJson.put("namedStyles", tarNameStyles);
            } else {
                // Each incoming style is checked by name. With existing names ["s1","s2"] and
                // incoming ["s1","s3"], s1 is found and skipped, and s3 is added.
                JSONObject tarFirstNameStyle = tarNameStyles.getJSONObject(0);
                if (!Objects.isNull(tarFirstNameStyle)) {
                    // Builds a name-to-style lookup over the existing styles. For duplicate names
                    // the later entry wins, which does not affect the contains check.
                    Map<String, JSONObject> srcNameMapNode = (Map)srcNameStyles.stream().collect(Collectors.toMap((json) -> {
                        return ((JSONObject)json).getString("name");
                    }, (json) -> {
                        return (JSONObject)json;
                    }, (k, v) -> {
                        return v;
                    }));
                    // Only merge named styles that the source does not already contain
                    for(Object tarNameStyle : tarNameStyles) {
                        if (tarNameStyle instanceof JSONObject && !srcNameMapNode.containsKey(((JSONObject)tarNameStyle).getString("name"))) {
                            srcNameMapNode.put(((JSONObject)tarNameStyle).getString("name"), (JSONObject)tarNameStyle);
                            srcNameStyles.add(tarNameStyle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefixes each named style with the template number unless it already starts with it, then
     * repoints cell styles in the sheet's dataTable to the new names. Returns the old-to-new
     * mapping. For number "T01", the style "header" becomes "T01header". A cell style
     * {"parentName":"header"} then gets "T01header", and a plain string style "header" is replaced
     * the same way.
     */
    public static Map<String, String> refreshParentName(String rptTplNumber, JSONArray tarNameStyles, JSONObject tarFirstSheet) {
        if (HRCollUtil.isEmpty(tarNameStyles)) {
            return Maps.newHashMapWithExpectedSize(16);
        } else {
            Map<String, String> memo = Maps.newHashMapWithExpectedSize(16);
            Iterator nameStyleIterator = tarNameStyles.iterator();

            String styleName;
            while(nameStyleIterator.hasNext()) {
                Object tarNameStyle = nameStyleIterator.next();
                JSONObject tarStyle = (JSONObject)tarNameStyle;
                styleName = tarStyle.getString("name");
                // The prefix check keeps a second call from prefixing again: "T01header" already
                // starts with "T01" and is left as is.
                if (!styleName.startsWith(rptTplNumber)) {
                    String newStyleName = rptTplNumber + styleName;
                    tarStyle.put("name", newStyleName);
                    memo.put(styleName, newStyleName);
                }
            }

            // The dataTable is walked only when there are named styles. With none, an empty map is
            // returned and the sheet is untouched.
            JSONObject data = tarFirstSheet.getJSONObject("data");
            JSONObject dataTable = data.getJSONObject("dataTable");
            Iterator rowIterator = dataTable.entrySet().iterator();

            while(rowIterator.hasNext()) {
                Map.Entry<String, Object> rowEntry = (Map.Entry)rowIterator.next();
                Object value = rowEntry.getValue();
                JSONObject rowJsonObject = (JSONObject)value;
                // Each cell's style is either an object that may name a parent style, or a plain
                // string naming a style directly. Both forms are remapped.
                rowJsonObject.entrySet().forEach((colEntry) -> {
                    Object colVal = colEntry.getValue();
                    JSONObject colJsonObject = (JSONObject)colVal;
                    if (colJsonObject.containsKey("style")) {
                        Object colStyle = colJsonObject.get("style");
                        if (colStyle instanceof JSONObject && ((JSONObject)colStyle).containsKey("parentName")) {
                            JSONObject styleObj = (JSONObject)colStyle;
                            String parentName = styleObj.getString("parentName");
                            if (memo.containsKey(parentName)) {
                                styleObj.put("parentName", memo.get(parentName));
                            }
                        } else if (colStyle instanceof String) {
                            // A string style with no entry in the map is left unchanged.
                            String styleStr = (String)colStyle;

                            if (memo.containsKey(styleStr)) {
                                colJsonObject.put("style", memo.get(styleStr));
                            }
                        }

                    }
                });
            }

            return memo;
        }
    }

    public ReissueTaskRes reissueCollectTask(long collectTaskId, ReissueTaskNoticeParam noticeParam, List<ReissueTaskReq> params) {
        ReissueTaskRes res = new ReissueTaskRes();
        // A zero task id, a null params list or an empty params list ends the call at once with an
        // invalid-parameter message.
        if (collectTaskId != 0L && !HRObjectUtils.isEmpty(params) && params.size() != 0) {
            HRBaseServiceHelper collectTaskHelper = HRBaseServiceHelper.create("soehrr_collecttask");
            DynamicObject collectTask = collectTaskHelper.loadDynamicObject(new QFilter("id", "=", collectTaskId));
            List<Long> exeunitIds = new ArrayList(params.size());
            params.forEach((param) -> {
                exeunitIds.add(param.getFillunit().getLong("id"));
            });
            FillUnitPalnQueryService fillunitPlanQueryService = new FillUnitPalnQueryService();
            Map<Long, DynamicObject> collectTaskPlan = fillunitPlanQueryService.queryInsteadunits(collectTask.getLong("disunit.id"), collectTask.getLong("reportclassify.id"), exeunitIds);
            // The result is checked right after validation. Any recorded error stops the reissue
            // before anything is created or saved.
            this.reissueTaskValideUnique(collectTask, collectTaskPlan, params, res);
            if (!res.isSuccess()) {
                LOG.info("CollectTask Reissue {} exist issued filltask !", collectTaskId);
                return res;
            } else {
                List<DynamicObject> allFillTaskList = new ArrayList();
                List<DynamicObject> allReportList = new ArrayList();
                // Opens or joins a required transaction. The finally block below closes the handle
                // and keeps any close error as a suppressed exception of the main error.
                TXHandle txHandle = TX.required();
                Throwable primaryError = null;

                try {
                    try {
                        // Template id to the execution units newly given that template. It is used
                        // after saving to extend the collect task's fillunits entries.
                        Map<Long, List<DynamicObject>> tplAddExeunitMap = new HashMap();
                        // Template id to the collect task's fill object for that template. Its
                        // config is copied into every generated report.
                        Map<Long, DynamicObject> taskInfoMap = new HashMap();
                        DynamicObjectCollection taskObjs = collectTask.getDynamicObjectCollection("taskfillobjs");
                        taskObjs.forEach((taskObj) -> {
                            taskInfoMap.put(taskObj.getLong("rpttpl.id"), taskObj);
                        });
                        // Areas are loaded once for all version ids across all params, not once
                        // per request.
                        Map<Long, DynamicObject> areaMap = this.getTplVersionAreaMap(params);
                        List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPair = new ArrayList();
                        params.forEach((param) -> {
                            if (HRObjectUtils.isEmpty(param.getFillunit()) || HRCollUtil.isEmpty(param.getRptTplList()) || HRCollUtil.isEmpty(param.getRptTplVerList())) {
                                LOG.info("CollectTask Reissue {} reqparam {} tplparam valid", collectTaskId, param.getFillunit().getLong("id"));
                                return;
                            }

                            // rptTplList and rptTplVerList are read as parallel lists: the version
                            // at position i belongs to the template at position i.
                            List<Long> tplIdList = param.getRptTplList();
                            DynamicObject[] tplRpts = RPTTPLQUERYSERVICE.queryRptTpl(tplIdList);
                            List<Long> tplVersionList = param.getRptTplVerList();
                            Map<Long, Long> tplMap = new HashMap(tplIdList.size());

                            for(int index = 0; index < tplIdList.size(); ++index) {
                                tplMap.put(tplIdList.get(index), tplVersionList.get(index));
                            }

                            // Templates are passed in the order the query returns them, which sets
                            // the sheet order of the merged workbook.
                            String json = composeAllRptTemplate(Arrays.asList(tplRpts), tplMap, collectTask.getBoolean("islarge"));
                            DynamicObject fillTask = this.generateFillTask(collectTask, param.getFillunit(), (DynamicObject)null);
                            fillTask.set("trepcontent_tag", json);
                            // The unit's alias is taken from its plan when one exists.
                            if (collectTaskPlan.containsKey(param.getFillunit().getLong("id"))) {
                                fillTask.set("orgalias", ((DynamicObject)collectTaskPlan.get(param.getFillunit().getLong("id"))).getString("orgalias"));
                            }

                            allFillTaskList.add(fillTask);
                            // Only tasks whose request names notifiers are paired for the reissue
                            // message.
                            if (!HRObjectUtils.isEmpty(param.getMsgNotifiersList())) {
                                fillTaskPair.add(Pair.of(fillTask, param.getMsgNotifiersList()));
                            }

                            List<DynamicObject> taskReportList = new ArrayList(tplRpts.length);
                            DynamicObject[] reportTemplates = tplRpts;
                            int reportTemplateCount = tplRpts.length;

                            for(int templateIndex = 0; templateIndex < reportTemplateCount; ++templateIndex) {
                                DynamicObject reportTemplate = reportTemplates[templateIndex];
                                DynamicObject report = this.genereateReport(collectTask, fillTask, reportTemplate, taskInfoMap, tplMap, areaMap);
                                taskReportList.add(report);
                                allReportList.add(report);
                                // Records that this template gained the task's execution unit, so
                                // the collect task's fill object can list it after saving.
                                if (tplAddExeunitMap.containsKey(reportTemplate.getLong("id"))) {
                                    ((List)tplAddExeunitMap.get(reportTemplate.getLong("id"))).add(fillTask.getDynamicObject("exeunit"));
                                } else {
                                    List<DynamicObject> list = new ArrayList();
                                    list.add(fillTask.getDynamicObject("exeunit"));
                                    tplAddExeunitMap.put(reportTemplate.getLong("id"), list);
                                }

                                LOG.info("CollectTask Reissue {} fillunit{} generate tpl {} report", new Object[]{collectTaskId, param.getFillunit().getLong("id"), reportTemplate.getLong("id")});
                            }

                            if (!HRObjectUtils.isEmpty(param.getInsteadunitList())) {
                                LOG.info("CollectTask Reissue {} exist insteadunit", collectTaskId);
                                param.getInsteadunitList().forEach((insteadunit) -> {
                                    DynamicObject insteadTask = this.generateFillTask(collectTask, param.getFillunit(), insteadunit);
                                    insteadTask.set("trepcontent_tag", json);
                                    allFillTaskList.add(insteadTask);
                                    if (!HRObjectUtils.isEmpty(param.getMsgNotifiersList())) {
                                        fillTaskPair.add(Pair.of(insteadTask, param.getMsgNotifiersList()));
                                    }

                                    taskReportList.forEach((report) -> {
                                        DynamicObject reportCopy = REPORT_HELPER.generateEmptyDynamicObject();
                                        HRDynamicObjectUtils.copy(report, reportCopy);
                                        reportCopy.set("filltask", insteadTask.getLong("id"));
                                        reportCopy.set("insteadunit", insteadunit);
                                        reportCopy.set("isinsteadtask", true);
                                        allReportList.add(reportCopy);
                                    });
                                });
                            }

                        });
                        // Fill tasks are saved before reports, and both are saved before the
                        // collect task is updated, all within the open transaction.
                        this.FILLTASK_HELPER.save((DynamicObject[])allFillTaskList.toArray(new DynamicObject[0]));
                        REPORT_HELPER.save((DynamicObject[])allReportList.toArray(new DynamicObject[0]));
                        // Register the reissued execution units on the collect task's fill objects
                        taskObjs.forEach((obj) -> {
                            // Fill objects whose template gained no unit in this reissue are left
                            // unchanged.
                            List<DynamicObject> exeunitList = (List)tplAddExeunitMap.get(obj.getLong("rpttpl.id"));
                            if (exeunitList != null) {
                                DynamicObjectCollection exeunitCollection = obj.getDynamicObjectCollection("fillunits");
                                exeunitList.forEach((exeunit) -> {
                                    DynamicObject eu = exeunitCollection.addNew();
                                    eu.set("fbasedataid", exeunit);
                                });
                            }

                        });
                        // Saves the collect task with the fillunits entries just added, so later
                        // runs and checks see the reissued units.
                        collectTaskHelper.saveOne(collectTask);
                        LOG.info("CollectTask Reissue {} created {} filltask,{} report", new Object[]{collectTaskId, allFillTaskList.size(), allReportList.size()});
                        // Messages are sent only when noticeParam is present. They cover the task
                        // and notifier pairs gathered above.
                        if (!HRObjectUtils.isEmpty(noticeParam)) {
                            List<MessageContentDO> messageContentDOList = MsgSendService.getInstance().setMsgContentDOForReissueTask(collectTask, fillTaskPair, noticeParam, params);
                            ReminderMessageService.batchSendMessage(messageContentDOList);
                        }

                        LOG.info("CollectTask Reissue {} have sended message", collectTaskId);
                    } catch (Exception exception) {
                        // Any Exception in the block rolls the transaction back. Its message is
                        // added to the result instead of being rethrown.
                        txHandle.markRollback();
                        res.getErrMsgs().add(exception.getMessage());
                        LOG.error(exception);
                    }

                } catch (Throwable throwable) {
                    primaryError = throwable;
                    throw throwable;
                } finally {
                    if (txHandle != null) {
                        if (primaryError != null) {
                            try {
                                txHandle.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            txHandle.close();
                        }
                    }

                }

                // Runs only after the transaction handle is closed and when no error was recorded.
                // The pull itself starts on another thread after a one-second pause.
                if (res.getErrMsgs().isEmpty()) {
                    this.syncReadFillTaskFillData(new DynamicObject[]{collectTask}, allFillTaskList);
                    LOG.info("CollectTask Reissue {} have invoke data pull", collectTaskId);
                }

                return res;
            }
        } else {
            // Invalid input is logged and reported through the result, which is returned with no
            // data changed.
            LOG.info("CollectTask Reissue {} param novalid !", collectTaskId);
            res.getErrMsgs().add(ResManager.loadKDString("采集任务补发参数无效", "CollectTaskReissueValidator_0", "sihc-soehrr-business", new Object[0]));
            return res;
        }
    }

    /**
     * Null or empty lists are ignored, so no empty save is made.
     */
    public void saveFillTasks(List<DynamicObject> fillTasks) {
        if (fillTasks != null && !fillTasks.isEmpty()) {
            this.FILLTASK_HELPER.save((DynamicObject[])fillTasks.toArray(new DynamicObject[0]));
        }
    }

    public DynamicObject generateFillTask(DynamicObject solution, DynamicObject fillUnit, DynamicObject insteadUnit) {
        DynamicObject fillTask = this.FILLTASK_HELPER.generateEmptyDynamicObject();
        fillTask.set("solution", solution.getLong("id"));
        fillTask.set("exeunit", fillUnit);
        fillTask.set("billstatus", "A");
        Date startTime = solution.getDate("starttime");
        // A missing start time counts as already started, so such tasks get status A.
        boolean before = true;
        if (startTime != null) {
            before = startTime.before(new Date());
        }

        // The task status is A when the start time is already past or missing, and E when the
        // start lies in the future.
        if (before) {
            fillTask.set("taskstatus", "A");
        } else {
            fillTask.set("taskstatus", "E");
        }

        // The bill number comes from the coding rule of the fill task entity. The fill unit and
        // the solution's org id, as a string, are passed as inputs.
        String number = CodeRuleServiceHelper.getNumber(this.FILLTASK_HELPER.getEntityName(), fillUnit, String.valueOf(solution.getLong("org.id")));
        fillTask.set("billno", number);
        // The solution copy runs after the fields above are set, so a same-named solution field
        // may replace them. The fields set below cannot be replaced this way.
        HRDynamicObjectUtils.copy(solution, fillTask);
        fillTask.set("createtime", new Date());
        fillTask.set("modifytime", new Date());
        // A new id is generated on every call, so reports built afterwards can refer to the task
        // before it is saved.
        long id = ORM.create().genLongId(this.FILLTASK_HELPER.getEntityName());
        fillTask.set("id", id);
        if (!HRObjectUtils.isEmpty(insteadUnit)) {
            fillTask.set("insteadunit", insteadUnit);
            fillTask.set("isinsteadtask", true);
        }

        return fillTask;
    }

    /**
     * Builds one report for a reissued fill task from the collect task's fill object for the
     * template, leaving out fillunits. Task-wide fields are taken from the fill task and the
     * collect task. repentryid and fillarea come from the template's version id in tplMap. If the
     * collect task has no fill object for the template, the copy source is null.
     */
    private DynamicObject genereateReport(DynamicObject collectTask, DynamicObject filltask, DynamicObject tpl, Map<Long, DynamicObject> taskInfoMap, Map<Long, Long> tplMap, Map<Long, DynamicObject> areaMap) {
        DynamicObject report = REPORT_HELPER.generateEmptyDynamicObject();
        Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(16);
        ignoreKeys.add("fillunits");
        // Config is looked up by template id, so every reissued report of one template starts from
        // the same fill object.
        DynamicObject taskConfInfo = (DynamicObject)taskInfoMap.get(tpl.getLong("id"));
        HRDynamicObjectUtils.copy(taskConfInfo, report, ignoreKeys);
        report.set("filltask", filltask.getLong("id"));
        report.set("name", tpl.getString("name"));
        report.set("status", "C");
        report.set("reportstatus", "A");
        report.set("disunit", filltask.getDynamicObject("disunit"));
        report.set("enable", "1");
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("reportclassify", tpl.getDynamicObject("reportclassify"));
        report.set("exeunit", filltask.getDynamicObject("exeunit"));
        report.set("org", filltask.getDynamicObject("org"));
        // collecttask comes from the fill task's solution id, which generateFillTask set to the
        // collect task's id.
        report.set("collecttask", filltask.getLong("solution"));
        report.set("filltask", filltask.getLong("id"));
        report.set("iscurrentversion", "1");
        report.set("year", collectTask.getString("year"));
        // The version entry id is taken from the request's template-to-version pairing, not from
        // the collect task.
        report.set("repentryid", tplMap.get(tpl.getLong("id")));
        // Area lookup uses the same version id. Templates without a fill or summary area get no
        // fillarea.
        DynamicObject rptArea = (DynamicObject)areaMap.get(tplMap.get(tpl.getLong("id")));
        if (!HRObjectUtils.isEmpty(rptArea)) {
            report.set("fillarea", rptArea.getString("areapoint"));
        }

        return report;
    }

    /**
     * Loads fill and dynamic-summary areas for every template version named in any request. They
     * are keyed by version entry id, and the later area wins on duplicates.
     */
    private Map<Long, DynamicObject> getTplVersionAreaMap(List<ReissueTaskReq> params) {
        List<Long> tplVersions = new ArrayList();
        params.forEach((param) -> {
            tplVersions.addAll(param.getRptTplVerList());
        });
        DynamicObject[] rptAreas = RptTplAreaService.ins().loadByRptEntryIds(tplVersions, Lists.newArrayList(new AreaSettingEnum[]{AreaSettingEnum.FILL, AreaSettingEnum.DYNAMIC_SUMMARY}));
        return (Map)Arrays.stream(rptAreas).collect(Collectors.toMap((area) -> {
            return area.getLong("repentryid");
        }, (area) -> {
            return area;
        }, (k, v) -> {
            return v;
        }));
    }

    public void syncReadFillTaskFillData(DynamicObject[] solutions, List<DynamicObject> taskList) {
        // The job runs on the shared executor under the update-fill-task task type, apart from the
        // caller's thread and transaction.
        SIHCThreadExecutor.execute(() -> {
            try {
                // Waits one second before reading. An interrupt only logs and the job goes on.
                Thread.sleep(1000L);
            } catch (InterruptedException sleepError) {
                LOG.error("syncReadFillTaskFillData Thread.sleep error", sleepError);
            }

            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            Arrays.stream(solutions).forEach((solution) -> {
                // Solutions without the isfastautofill property are processed. Those that have it
                // are processed only when it is true.
                if (!solution.containsProperty("isfastautofill") || solution.getBoolean("isfastautofill")) {
                    // Collects the distinct unit ids across all fill objects of the solution,
                    // reading fbasedataid_id from each fill unit row.
                    List<Long> fillUnitIdList = (List)solution.getDynamicObjectCollection("taskfillobjs").stream().flatMap((taskFillObj) -> {
                        return taskFillObj.getDynamicObjectCollection("fillunits").stream();
                    }).map((fillUnit) -> {
                        return fillUnit.getLong("fbasedataid_id");
                    }).distinct().collect(Collectors.toList());
                    List<DynamicObject> fillTaskList = (List)taskList.stream().filter((task) -> {
                        return task.getLong("solution") == solution.getLong("id") && !task.getBoolean("isinsteadtask");
                    }).collect(Collectors.toList());
                    FillUnitPalnQueryService FILL_UNIT_PALAN_QUERY_SERVICE = new FillUnitPalnQueryService();
                    DynamicObject[] fillUnitPlans = FILL_UNIT_PALAN_QUERY_SERVICE.queryFillUnitPlanByRptClsId(solution.getLong("reportclassify.id"));
                    // Distribution units from every fill unit plan of the classify, minus the
                    // solution's own distribution unit.
                    List<Long> disUnitIdList = (List)Arrays.stream(fillUnitPlans).map((fillUnitPlan) -> {
                        return fillUnitPlan.getLong("disunit.id");
                    }).collect(Collectors.toList());
                    // Example: fill units {10, 20, 30}, plan distribution units {5, 20}, and
                    // solution distribution unit 5. The list becomes {20}, the pull covers units
                    // 10 and 30, and unit 20's task is listed as not-to-pull.
                    disUnitIdList.removeIf((disUnitId) -> {
                        return disUnitId == solution.getLong("disunit.id");
                    });
                    // Units that distribute their own tasks are not pulled here
                    fillUnitIdList.removeAll(disUnitIdList);
                    DynamicObject reportClassify = QuickFillConfigQueryService.getQuickFillConfigByReportClass(solution.getLong("reportclassify.id"));
                    // Ids of tasks whose execution unit is still in the pull list after the
                    // removal above.
                    List<Long> fillTaskIdList = (List)fillTaskList.stream().filter((fillTask) -> {
                        return fillUnitIdList.contains(fillTask.getLong("exeunit.id"));
                    }).map((fillTask) -> {
                        return fillTask.getLong("id");
                    }).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(fillTaskIdList)) {
                        // Tasks for units that distribute their own tasks are passed separately as
                        // not-to-pull.
                        List<Long> notPullFillTaskIdList = (List)fillTaskList.stream().filter((fillTask) -> {
                            return disUnitIdList.contains(fillTask.getLong("exeunit.id"));
                        }).map((fillTask) -> {
                            return fillTask.getLong("id");
                        }).collect(Collectors.toList());
                        // The quick-fill config found by the report classify supplies the classify
                        // id for the request.
                        PublishGenReportBO publishGenReportBO = this.convert2PublishGenReportBOHandle(solution, reportClassify, fillTaskIdList, notPullFillTaskIdList);

                        try {
                            (new PublishGenReportListService()).execute(publishGenReportBO);
                        } catch (InterruptedException executeError) {
                            // An interrupt while generating reports is rethrown unchecked on the
                            // worker thread, so the remaining solutions of this run are not
                            // processed.
                            throw new RuntimeException(executeError);
                        }
                    }
                }
            });
            // The time logged covers every solution handled in this run.
            stopWatch.stop();
            LOG.info("UpdateFillTaskOp.syncReadFillTaskFillData.time -> {}", stopWatch.formatTime());
        }, SIHCUnifiedTaskTypeEnum.SOEHRR_UPDATE_FILL_TASK);
    }

    /**
     * Builds the report-generation request. A parent fill task id is read from the distributed
     * "collectTask" cache under the key "collectTask" plus the solution id, for example
     * "collectTask42". When nothing is cached, the parent id stays null.
     */
    public PublishGenReportBO convert2PublishGenReportBOHandle(DynamicObject solution, DynamicObject reportClassify, List<Long> fillTaskIdList, List<Long> notPullFillTaskIdList) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
        String fillTaskIdStr = (String)cache.get("collectTask" + solution.getLong("id"));
        PublishGenReportBO publishGenReportBO = new PublishGenReportBO();
        publishGenReportBO.setFillTaskIdList(fillTaskIdList);
        publishGenReportBO.setReportClassifyId(reportClassify.getLong("id"));
        // An empty or missing cache value gives null. Any other value must parse as a long, or
        // Long.valueOf throws NumberFormatException.
        publishGenReportBO.setParentFillTaskId(StringUtils.isEmpty(fillTaskIdStr) ? null : Long.valueOf(fillTaskIdStr));
        publishGenReportBO.setNotPullFillTaskIdList(notPullFillTaskIdList);
        publishGenReportBO.setCollectTaskId(solution.getLong("id"));
        return publishGenReportBO;
    }

    /**
     * Checks a reissue before anything is created. Finished or stopped collect tasks are refused.
     * For cyclic report classifies, every requested unit and template is compared with issued
     * reports of the same year and distribution unit that are not in status C. Found conflicts are
     * added to res as messages. Non-cyclic classifies and tasks without a classify get no
     * duplicate check.
     */
    private void reissueTaskValideUnique(DynamicObject collectTask, Map<Long, DynamicObject> collectTaskPlan, List<ReissueTaskReq> params, ReissueTaskRes res) {
        // Status D and E are the two states the message calls completed and terminated.
        if ("D".equals(collectTask.getString("status")) || "E".equals(collectTask.getString("status"))) {
            res.getErrMsgs().add(ResManager.loadKDString("“已完成”或“已终止”的采集任务不允许补发任务。", "CollectTaskReissueValidator_1", "sihc-soehrr-business", new Object[0]));
        } else {
            DynamicObject rptClass = collectTask.getDynamicObject("reportclassify");
            if (rptClass == null) {
                return;
            }

            // The duplicate check only runs for cyclic report classifies.
            boolean isCycrpt = rptClass.getBoolean("iscycrpt");
            if (isCycrpt) {
                long disUnitId = collectTask.getLong("disunit.id");
                // Candidate conflicts are reports of the same year and distribution unit whose
                // reportstatus is not C. Their period and template are matched later.
                QFilter filter = (new QFilter("year", "=", collectTask.getString("year"))).and("reportstatus", "!=", "C").and("disunit", "=", disUnitId);
                DynamicObject[] issuedReports = REPORT_HELPER.loadDynamicObjectArray(filter.toArray());
                // Template id to the collect task's fill object. It is the copy source for the
                // temporary entry below.
                Map<Long, DynamicObject> tplTaskInfoMap = new HashMap();
                DynamicObjectCollection collection = collectTask.getDynamicObjectCollection("taskfillobjs");
                collection.forEach((taskInfo) -> {
                    tplTaskInfoMap.put(taskInfo.getLong("rpttpl.id"), taskInfo);
                });
                // Regroups the requests by template, so each template lists every unit asking for
                // it. A unit asking for two templates appears in both lists.
                Map<Long, List<DynamicObject>> tplExeunitMap = new HashMap();
                params.forEach((param) -> {
                    param.getRptTplList().forEach((tplId) -> {
                        if (tplExeunitMap.containsKey(tplId)) {
                            ((List)tplExeunitMap.get(tplId)).add(param.getFillunit());
                        } else {
                            List<DynamicObject> list = new ArrayList();
                            list.add(param.getFillunit());
                            tplExeunitMap.put(tplId, list);
                        }

                    });
                });
                // fillunits is left out of the copy so the temporary entry holds only the
                // requested units.
                Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(16);
                ignoreKeys.add("fillunits");
                // Validate against a temporary task entry, removed again afterwards
                tplExeunitMap.forEach((tplId, exeunitList) -> {
                    DynamicObject srcTaskInfo = (DynamicObject)tplTaskInfoMap.get(tplId);
                    // A temporary entry is added to the task's own collection so it has the same
                    // shape as a real fill object. It is removed right after checking, so the
                    // collect task is not left changed.
                    DynamicObject targetTaskInfo = collection.addNew();
                    HRDynamicObjectUtils.copy(srcTaskInfo, targetTaskInfo, ignoreKeys);
                    DynamicObjectCollection fillunits = targetTaskInfo.getDynamicObjectCollection("fillunits");
                    exeunitList.forEach((exeunit) -> {
                        DynamicObject fillunit = fillunits.addNew();
                        fillunit.set("fbasedataid", exeunit);
                    });
                    this.valideUnique(targetTaskInfo, issuedReports, collectTaskPlan, res);
                    collection.remove(targetTaskInfo);
                });
                // Success holds only if no message was recorded and success was not already false.
                res.setSuccess(res.getErrMsgs().size() <= 0 && res.isSuccess());
            }

        }
    }

    private void valideUnique(DynamicObject taskConfig, DynamicObject[] issuedReports, Map<Long, DynamicObject> fillPlan, ReissueTaskRes res) {
        DynamicObjectCollection fillUnits = taskConfig.getDynamicObjectCollection("fillunits");
        Iterator fillUnitIterator = fillUnits.iterator();

        while(fillUnitIterator.hasNext()) {
            DynamicObject fillUnit = (DynamicObject)fillUnitIterator.next();
            DynamicObject[] reports = issuedReports;
            int reportCount = issuedReports.length;

            for(int reportIndex = 0; reportIndex < reportCount; ++reportIndex) {
                DynamicObject report = reports[reportIndex];
                String message;
                Iterator insteadunitIterator;
                // A direct match needs the same execution unit, belonging period and template.
                if (report.getLong("exeunit_id") == fillUnit.getLong("fbasedataid_id") && report.getLong("belongperiod_id") == taskConfig.getLong("belongperiod_id") && taskConfig.getLong("rpttpl_id") == report.getLong("rpttpl_id")) {
                    if (fillPlan.get(fillUnit.getLong("fbasedataid_id")) != null && report.getBoolean("isinsteadtask")) {
                        DynamicObjectCollection insteadunit = ((DynamicObject)fillPlan.get(fillUnit.getLong("fbasedataid_id"))).getDynamicObjectCollection("insteadunit");
                        insteadunitIterator = insteadunit.iterator();

                        while(insteadunitIterator.hasNext()) {
                            DynamicObject dynamicObject = (DynamicObject)insteadunitIterator.next();
                            long insteadunitId = dynamicObject.getLong("fbasedataid_id");
                            // The message holds the unit name, then the year plus the localized
                            // year word plus the period name, then the template name.
                            if (insteadunitId == report.getLong("insteadunit.id") && report.getLong("belongperiod_id") == taskConfig.getLong("belongperiod_id") && taskConfig.getLong("rpttpl_id") == report.getLong("rpttpl_id")) {
                                message = String.format(ResManager.loadKDString("“%1$s”存在未完成的“%2$s”“%3$s”，不允许重复发布。", "CollectTaskPlugin_17", "sihc-soehrr-formplugin", new Object[0]), dynamicObject.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue(), report.getString("year") + ResManager.loadKDString("年", "CollectTaskPlugin_28", "sihc-soehrr-formplugin", new Object[0]) + report.getDynamicObject("belongperiod").getLocaleString("name").getLocaleValue(), report.getDynamicObject("rpttpl").getLocaleString("name").getLocaleValue());
                                res.getErrMsgs().add(message);
                            }
                        }
                    } else {
                        message = String.format(ResManager.loadKDString("“%1$s”存在未完成的“%2$s”“%3$s”，不允许重复发布。", "CollectTaskPlugin_17", "sihc-soehrr-formplugin", new Object[0]), fillUnit.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue(), report.getString("year") + ResManager.loadKDString("年", "CollectTaskPlugin_28", "sihc-soehrr-formplugin", new Object[0]) + report.getDynamicObject("belongperiod").getLocaleString("name").getLocaleValue(), report.getDynamicObject("rpttpl").getLocaleString("name").getLocaleValue());
                        res.getErrMsgs().add(message);
                    }
                } else if (fillPlan.get(fillUnit.getLong("fbasedataid_id")) != null && ((DynamicObject)fillPlan.get(fillUnit.getLong("fbasedataid_id"))).getBoolean("isinsteadtask")) {
                    DynamicObjectCollection insteadunit = ((DynamicObject)fillPlan.get(fillUnit.getLong("fbasedataid_id"))).getDynamicObjectCollection("insteadunit");
                    insteadunitIterator = insteadunit.iterator();

                    while(insteadunitIterator.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject)insteadunitIterator.next();
                        long insteadunitId = dynamicObject.getLong("fbasedataid_id");
                        if (insteadunitId == report.getLong("insteadunit.id") && report.getLong("belongperiod_id") == taskConfig.getLong("belongperiod_id") && taskConfig.getLong("rpttpl_id") == report.getLong("rpttpl_id")) {
                            String message2 = String.format(ResManager.loadKDString("“%1$s”存在未完成的“%2$s”“%3$s”，不允许重复发布。", "CollectTaskPlugin_17", "sihc-soehrr-formplugin", new Object[0]), dynamicObject.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue(), report.getString("year") + ResManager.loadKDString("年", "CollectTaskPlugin_28", "sihc-soehrr-formplugin", new Object[0]) + report.getDynamicObject("belongperiod").getLocaleString("name").getLocaleValue(), report.getDynamicObject("rpttpl").getLocaleString("name").getLocaleValue());
                            res.getErrMsgs().add(message2);
                        }
                    }
                }
            }
        }

    }
}
