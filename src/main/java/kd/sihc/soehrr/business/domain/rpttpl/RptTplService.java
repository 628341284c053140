/*
 * Manages report template records and their versioned entry rows; each entry holds spreadsheet
 * JSON plus the isnowedit and isnewversion flags. Saving a new version promotes the editing entry
 * to new version and appends a fresh editing entry that inherits its JSON. The cached mapping DTOs
 * held by a CacheObjInvoker are then copied onto that entry and pruned to the fill area.
 * Deduplication follows, and the stored mappings are replaced inside one transaction before the
 * report cache is refreshed. The other methods load enabled, sample-locked templates by number or
 * classification, read the editing JSON, and collect entry ids by version flag.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.invoker.ReportCacheInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.dto.CellAbbreviationDto;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.command.BorderHlStyleCommand;
import kd.sihc.soehrr.common.spread.command.SaveSprJsonCommand;
import kd.sihc.soehrr.common.spread.command.SpreadCommand;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RptTplService extends HRBaseServiceHelper {

	private static final Log LOG = LogFactory.getLog(RptTplService.class);

	public RptTplService() {
		// Binds the helper to entity soehrr_rpttpl, so every super query, load and update in this
		// class targets that entity.
		super("soehrr_rpttpl");
	}

	/**
	 * Holder-class idiom: INSTANCE is created only when getInstance first touches this class, and
	 * JVM class initialization makes that creation happen once.
	 */
	private static class Instance {
		private static final RptTplService INSTANCE = new RptTplService();
	}

	/**
	 * Returns the shared instance; the public constructor still lets callers build separate
	 * instances.
	 */
	public static RptTplService getInstance() {
		return Instance.INSTANCE;
	}

	/**
	 * 更新上一个版本的数据，添加新版本的数据。并且将新版本数据的 {是否新版本},{是否正在编辑},审核时间 设置为正确的值
	 *
	 * @param rptTpl 报表模板主数据
	 */
	public void newNowEditEntry(DynamicObject rptTpl) {
		// Requires an entry flagged isnowedit: getCurrentEntry returns null otherwise and the
		// getLong call below throws.
		DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");
		DynamicObject nowEditEntry = getCurrentEntry(rptTpl);
		DynamicObject newVersionEntry = getNewVersionEntry(rptTpl);
		// Only one entry should keep isnewversion, so the previous new-version row is cleared when
		// it is a different row. Example: A(isnewversion) and B(isnowedit) end as A false and B
		// isnewversion with audit time now, and a new C becomes the editing entry. With no
		// new-version row, or when it is B itself, B is just promoted.
		if (newVersionEntry != null && nowEditEntry.getLong("id") != newVersionEntry.getLong("id")) {
			nowEditEntry.set("isnowedit", false);
			nowEditEntry.set("isnewversion", true);
			newVersionEntry.set("isnewversion", false);
			nowEditEntry.set("auditdatetime", new Date());
		} else {
			nowEditEntry.set("isnowedit", false);
			nowEditEntry.set("isnewversion", true);
			nowEditEntry.set("auditdatetime", new Date());
		}
		// The appended entry copies both JSON tags, so editing resumes from the promoted content.
		// updateOne persists the whole template, including this entry, before updRelationData goes
		// on to copyNewToEditVersion.
		DynamicObject newEntry = new DynamicObject(entryEntity.getDynamicObjectType());
		newEntry.set("isnewversion", false);
		newEntry.set("isnowedit", true);
		newEntry.set("samplejson_tag", nowEditEntry.getString("samplejson_tag"));
		newEntry.set("json_tag", nowEditEntry.getString("json_tag"));
		entryEntity.add(newEntry);
		super.updateOne(rptTpl);
	}

	/**
	 * 获取 【正在编辑】的分录 id
	 *
	 * @param reportConf 报表模板
	 * @return 分录 id
	 */
	public long getCurrentEntryId(DynamicObject reportConf) {
		// Returns 0 for a null template or when no entry is flagged editing; callers treat 0 as
		// none.
		DynamicObject currentEntry = getCurrentEntry(reportConf);
		if (null == currentEntry) {
			return 0L;
		}
		return currentEntry.getLong("id");
	}

	/**
	 * 获取 【正在编辑】的分录
	 *
	 * @param reportConf 报表模板
	 * @return 分录 dynamicObject
	 */
	public DynamicObject getCurrentEntry(DynamicObject reportConf) {
		// Returns the first entry in collection order with isnowedit set; later flagged entries
		// are never seen.
		if (null == reportConf) {
			return null;
		}
		DynamicObjectCollection entryEntity = reportConf.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			boolean isCurrent = entry.getBoolean("isnowedit");
			if (isCurrent) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 获取 【新版本】的分录
	 *
	 * @param reportConf 报表模板
	 * @return 分录 dynamicObject
	 */
	public DynamicObject getNewVersionEntry(DynamicObject reportConf) {
		// Same scan as getCurrentEntry but on isnewversion; a null template or no match gives
		// null.
		if (null == reportConf) {
			return null;
		}
		DynamicObjectCollection entryEntity = reportConf.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			boolean isCurrent = entry.getBoolean("isnewversion");
			if (isCurrent) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 获取 【正在编辑】的 json
	 *
	 * @param reportConf 报表模板
	 * @return 电子表格字符串
	 */
	public String getCurrentJson(DynamicObject reportConf) {
		// Yields an empty string, not null, when there is no editing entry.
		DynamicObject currentEntry = getCurrentEntry(reportConf);
		if (null == currentEntry) {
			return "";
		}
		return currentEntry.getString("json_tag");
	}

	/**
	 * 根据id 获取分录
	 *
	 * @param rptTpl   报表模板
	 * @param rptEntryId 分录 id
	 * @return 分录
	 */
	public DynamicObject getEntryById(DynamicObject rptTpl, long rptEntryId) {
		// Linear scan on entry id; null when the template is null or no entry matches.
		if (null == rptTpl) {
			return null;
		}
		DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			if (entry.getLong("id") == rptEntryId) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 更新对照关系
	 *
	 * @param spreadModelParam 模型参数
	 * @param rptTpl             报表模板数据
	 * @param mark               是否为新版本的数据
	 */
	public void updRelationData(SpreadModelParam spreadModelParam, DynamicObject rptTpl, String mark) {
		// mark "1" means a new-version save: entries are rotated and mappings copied and pruned
		// before replacement. Any other mark only deduplicates and replaces the invoker's mappings
		// for the given template.
		SheetManager sheetManager = spreadModelParam.getSheetManager();
		// TX.required runs this in a transaction; any Throwable marks rollback and is rethrown as
		// KDBizException with the SAVE_ERROR name, so the original cause appears only in the log.
		try (TXHandle tx = TX.required()) {
			try {
				CacheObjInvoker invoker = sheetManager.getInvoker();
				// rptTpl is reassigned to a freshly loaded copy, so the invoker.add below receives
				// the reloaded template that includes the new editing entry.
				if (HRStringUtils.equals(mark, "1")) {
					// 保存新版本的数据
					rptTpl = RptTplService.getInstance().queryNowEntryEntity("json_tag", rptTpl.getLong("id"));
					// 添加一条新的空行，正在编辑的分录
					newNowEditEntry(rptTpl);
					// 把模型内的内容写到 正在编辑的 分录上
					copyNewToEditVersion(rptTpl, invoker);
					// 删除非填报区的对照关系信息
					deleteFillAreaOutData(invoker);
				}
				// 版本信息，单据所有的对照内容
	            removeDuplicateAddByQuery(invoker);
	            // delete runs before add on the same DTO list, after deduplication and pruning
	            // have rewritten it, so their effects depend on the operate flags set above.
	            invoker.delete();
	            invoker.add(rptTpl);
			} catch (Throwable e) {
				tx.markRollback();
	            LOG.error("ReportConfService.updRelationData transcation error", e);
	            throw new KDBizException(CusExceptionEnum.SAVE_ERROR.getName());
			}
        }

        // 刷新报表模板缓存
        RepCacheService.ins().customInitReportConfCache(spreadModelParam);
    }

    /**
     * Drops ADD DTOs whose positive id also appears on a QUERY DTO. Example: QUERY id 42 plus ADD
     * id 42 leaves only the QUERY, while an ADD with id 0 is kept. An empty list, or no qualifying
     * QUERY ids, returns early.
     */
    private void removeDuplicateAddByQuery(CacheObjInvoker invoker) {
        List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
        if (HRCollUtil.isEmpty(cacheDtoList)) {
            return;
        }

        // Ids of 0 or less are ignored because copied DTOs carry id 0 to mark unsaved records. The
        // set is built from a snapshot copy of the list.
        Set<Long> queryIds = Lists.newArrayList(cacheDtoList).stream()
                .filter(d -> d.getOperate() == OperateEnum.QUERY && d.getId() > 0L)
                .map(ReportCacheDto::getId)
                .collect(Collectors.toSet());
        if (HRCollUtil.isEmpty(queryIds)) {
            return;
        }

        int before = cacheDtoList.size();
        // removeIf mutates the invoker's own list in place, so the later delete and add see the
        // shortened list.
        cacheDtoList.removeIf(d -> d.getOperate() == OperateEnum.ADD
                && d.getId() > 0L
                && queryIds.contains(d.getId()));
        int after = cacheDtoList.size();
        if (before != after) {
            LOG.info("updRelationData dedup add-vs-query fid. before={}, after={}, removed={}", before, after, before - after);
        }
    }

    /**
	 * 删除非填报区的对照关系信息
	 *
	 * @param invoker 版本信息，单据所有的对照内容
	 */
	private void deleteFillAreaOutData(CacheObjInvoker invoker) {
		// 如果没有改动的数据则返回
		if (Objects.isNull(invoker) || Objects.isNull(invoker.getCacheDtoList())
				|| MapUtils.isEmpty(invoker.getAllAdd())) {
			// Returns early when there is no invoker, no DTO list, or no ADD map, leaving the list
			// untouched.
			return;
		}
		// 取值来源区域设置中是否包含填报区
		boolean isHaveAddFillArea = isHaveAddFillArea(invoker);
		// 如果填报区没有新增数据直接提交实体上的删除数据，然后返回
		if (!isHaveAddFillArea) {
			// 所有的操作为编辑的直接删除，不能重复提交
			List<ReportCacheDto> reportCacheDtos = invoker.getCacheDtoList();
			// 删除单据上对应的对照关系类型
			List<String> deleteObj = Arrays.asList("soehrr_rptabbreviation", "soehrr_rapidaccess",
					"soehrr_reversecheck");
			// Without any fill or dynamic-summary area, mappings of the three entity types are
			// wiped, not pruned. Their ADD DTOs are dropped and every remaining DTO of those types
			// is flipped to DELETE.
			reportCacheDtos.removeIf(
					item -> deleteObj.contains(item.getEntityId()) && item.getOperate() == OperateEnum.ADD);
			for (ReportCacheDto reportCacheDto : reportCacheDtos) {
				if (deleteObj.contains(reportCacheDto.getEntityId())
						&& reportCacheDto.getOperate() != OperateEnum.ADD) {
					reportCacheDto.setOperate(OperateEnum.DELETE);
				}
			}
			return;
		}
		// 取填报区（或动态汇总区）的区域位置
		List<AreaSettingDto> areaSettingDtos = (List) invoker.getAllAdd()
				.get("soehrr_rpttplarea");
		// If several fill or dynamic-summary areas exist, the last one in the list sets
		// fillAreaStr.
		String fillAreaStr = "";
		for (AreaSettingDto areaSettingDto : areaSettingDtos) {
			if (AreaSettingEnum.FILL == areaSettingDto.getAreaSetting()
					|| AreaSettingEnum.DYNAMIC_SUMMARY == areaSettingDto.getAreaSetting()) {
				fillAreaStr = areaSettingDto.getAreaPoint();
			}
		}
		// An empty area point leaves everything unpruned.
		if (HRStringUtils.isEmpty(fillAreaStr)) {
			return;
		}
		// 填报区信息
		SpreadSelector fillArea = new SpreadSelector(fillAreaStr);
		// 删除快速访问设置中非填报区的信息
		if (Objects.nonNull(invoker.getAllAdd().get("soehrr_rapidaccess"))) {
			// Only the first ADD rapid-access DTO is trimmed. Columns outside startCol..endCol and
			// rows outside startRow..endRow are removed; with columns 2 to 5, a column-7 entry is
			// dropped.
			List<RapidAccessDto> rapidAccessDtos = (List) invoker.getAllAdd().get("soehrr_rapidaccess");
			if (CollectionUtils.isNotEmpty(rapidAccessDtos)) {
				Optional<RapidAccessDto> optionalRapidAccessDto = rapidAccessDtos.stream()
						.filter(item -> item.getOperate() == OperateEnum.ADD).findFirst();
				optionalRapidAccessDto.ifPresent(optionRapid -> {
					if (CollectionUtils.isNotEmpty(optionRapid.getColIndexs())) {
						optionRapid.getColIndexs()
								.removeIf(item -> item.getCol() < fillArea.getStartCol()
										|| item.getCol() > fillArea.getEndCol());
					}
				});
				optionalRapidAccessDto.ifPresent(optionRapid -> {
					if (CollectionUtils.isNotEmpty(optionRapid.getRowDims())) {
						optionRapid.getRowDims()
								.removeIf(item -> item.getRow() < fillArea.getStartRow()
										|| item.getRow() > fillArea.getEndRow());
					}
				});
				List<ReportCacheDto> reportCacheDtos = invoker.getCacheDtoList();
				// The clone is taken after trimming. It replaces the stored rapid-access record
				// rather than editing it in place.
				ReportCacheDto newRapidAddCacheDto = (ReportCacheDto) HRObjectUtils
						.cloneByStream(rapidAccessDtos.get(0));
				// 删除原来的快速访问设置，添加修改的新的快速访问设置
				for (ReportCacheDto reportCacheDto : reportCacheDtos) {
					if ("soehrr_rapidaccess".equals(reportCacheDto.getEntityId())
							&& reportCacheDto.getOperate() != OperateEnum.ADD) {
						newRapidAddCacheDto.setRepEntryId(reportCacheDto.getRepEntryId());
						newRapidAddCacheDto.setOperate(OperateEnum.ADD);
						newRapidAddCacheDto.setId(reportCacheDto.getId());
						reportCacheDto.setOperate(OperateEnum.DELETE);
					}
				}
				// Appended after the loop because adding while iterating would throw
				// ConcurrentModificationException. It is appended even when no stored record
				// matched.
				reportCacheDtos.add(newRapidAddCacheDto);
			}
		}
		// 删除单元格简称设置中非填报区的信息
		if (Objects.nonNull(invoker.getAllAdd().get("soehrr_rptabbreviation"))) {
			List<CellAbbreviationDto> cellAbbreviationDtos = (List) invoker.getAllAdd()
					.get("soehrr_rptabbreviation");
			if (CollectionUtils.isNotEmpty(cellAbbreviationDtos)) {
				Optional<CellAbbreviationDto> optionalCellAbbreviationDto = cellAbbreviationDtos
						.stream()
						.filter(item -> item.getOperate() == OperateEnum.ADD).findFirst();
				optionalCellAbbreviationDto.ifPresent(optionCellAbbr -> {
					if (CollectionUtils.isNotEmpty(optionCellAbbr.getCellAbbrevEntries())) {
						// Abbreviation cells must lie inside both the row and column bounds;
						// failing either bound removes the cell.
						optionCellAbbr.getCellAbbrevEntries()
								.removeIf(item -> item.getCol() < fillArea.getStartCol()
										|| item.getCol() > fillArea.getEndCol()
										|| item.getRow() < fillArea.getStartRow()
										|| item.getRow() > fillArea.getEndRow());
					}
				});
				// Same replacement pattern as the rapid-access block: clone the first abbreviation
				// DTO, mark stored ones DELETE, and reuse their ids on the clone.
				ReportCacheDto newAbbrAddCacheDto = (ReportCacheDto) HRObjectUtils
						.cloneByStream(cellAbbreviationDtos.get(0));
				List<ReportCacheDto> reportCacheDtos = invoker.getCacheDtoList();
				for (ReportCacheDto reportCacheDto : reportCacheDtos) {
					// 删除原来的单元格简称设置，添加修改的新的单元格简称设置
					if ("soehrr_rptabbreviation".equals(reportCacheDto.getEntityId())
							&& reportCacheDto.getOperate() != OperateEnum.ADD) {
						newAbbrAddCacheDto.setRepEntryId(reportCacheDto.getRepEntryId());
						newAbbrAddCacheDto.setOperate(OperateEnum.ADD);
						newAbbrAddCacheDto.setId(reportCacheDto.getId());
						reportCacheDto.setOperate(OperateEnum.DELETE);
					}
				}
				reportCacheDtos.add(newAbbrAddCacheDto);
			}
		}
	}

	/**
	 * 判断取值来源区域设置中是否包含填报区
	 * 
	 * @param invoker 版本信息，单据所有的对照内容
	 * @return 有没有
	 */
	private boolean isHaveAddFillArea(CacheObjInvoker invoker) {
		// 取值区域来源设置的映射
		if (Objects.isNull(invoker.getAllAdd().get("soehrr_rpttplarea"))) {
			// Uses the same FILL or DYNAMIC_SUMMARY test as the area loop in
			// deleteFillAreaOutData, so both agree on whether a fill area exists.
			return false;
		}
		List<AreaSettingDto> areaSettingDtos = (List) invoker.getAllAdd()
				.get("soehrr_rpttplarea");
		for (AreaSettingDto areaSettingDto : areaSettingDtos) {
			if (AreaSettingEnum.FILL == areaSettingDto.getAreaSetting()
					|| AreaSettingEnum.DYNAMIC_SUMMARY == areaSettingDto.getAreaSetting()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将新版本的所有的对照关系配置到正在编辑的分录上
	 *
	 * @param rptTpl 报表模板实体数据
	 * @param invoker  版本信息，单据所有的对照内容
	 */
	public  void copyNewToEditVersion(DynamicObject rptTpl, CacheObjInvoker invoker) {

		// The template must have an editing entry with its id already set; that id becomes the
		// owner of every copy.
		DynamicObject editEntry = getCurrentEntry(rptTpl);
		long entryId = editEntry.getLong("id");
		List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
		// Copies are gathered separately and appended after the loop to avoid modifying the list
		// while iterating. The originals stay, so 3 DTOs become 6.
		List<ReportCacheDto> copyList = Lists.newArrayListWithExpectedSize(cacheDtoList.size());
		// 对模型内的对照底稿进行复制
		for (ReportCacheDto cacheDto : cacheDtoList) {
			ReportCacheDto editCacheDto = (ReportCacheDto) HRObjectUtils.cloneByStream(cacheDto);
			editCacheDto.setRepEntryId(entryId);
			editCacheDto.setOperate(OperateEnum.ADD);
			// Id 0 marks each copy as a new record, so the add step inserts it instead of matching
			// an existing row.
			editCacheDto.setId(0L);
			copyList.add(editCacheDto);
		}
		cacheDtoList.addAll(copyList);
	}

	/**
	 * 将新版本的所有的对照关系配置到正在编辑的分录上
	 *
	 * @param rptTpls 报表模板集合实体数据
	 */
	public void copyNewToEditVersion(DynamicObject[] rptTpls) {
		// Every template must have both a new-version and an editing entry; a missing one causes
		// the getLong calls to throw.
		List<Long> rptTplEntryIds = Lists.newArrayListWithExpectedSize(rptTpls.length);
		Map<Long, Long> rptTplIdMapEntryId = Maps.newLinkedHashMapWithExpectedSize(rptTpls.length);
		Map<Long, DynamicObject> rptTplIdMap = Maps.newLinkedHashMapWithExpectedSize(rptTpls.length);
		// 收集新版本分录与正在编辑分录的 id
		for (DynamicObject rptTpl : rptTpls) {
			DynamicObject newVersionEntry = getNewVersionEntry(rptTpl);
			long entryId = newVersionEntry.getLong("id");
			rptTplEntryIds.add(entryId);
			DynamicObject currentEntry = getCurrentEntry(rptTpl);
			rptTplIdMapEntryId.put(rptTpl.getLong("id"),
					currentEntry.getLong("id"));
			rptTplIdMap.put(rptTpl.getLong("id"), rptTpl);
		}
		// Loads the mappings stored on the new-version entries in one query for all templates.
		List<ReportCacheDto> reportCacheDtos = RepCacheService.ins()
				.queryRptTplConfByEntryIds(rptTplEntryIds);

		// 将底稿分类
		Map<Long, List<ReportCacheDto>> rptMapConfs = Maps
				.newHashMapWithExpectedSize(rptTpls.length);

		// 对模型内的对照底稿进行复制&归类
		for (ReportCacheDto cacheDto : reportCacheDtos) {
			ReportCacheDto editCacheDto = (ReportCacheDto) HRObjectUtils.cloneByStream(cacheDto);
			// getReportId maps each copied DTO back to its template, whose editing-entry id
			// becomes the new owner.
			long rptTplId = editCacheDto.getReportId();
			Long entryId = rptTplIdMapEntryId.get(rptTplId);
			editCacheDto.setRepEntryId(entryId);
			editCacheDto.setOperate(OperateEnum.ADD);
			editCacheDto.setId(0L);
			List<ReportCacheDto> cacheDtosOfRpt = rptMapConfs.get(rptTplId);
			if (Objects.isNull(cacheDtosOfRpt)) {
				cacheDtosOfRpt = Lists.newArrayListWithExpectedSize(10);
				cacheDtosOfRpt.add(editCacheDto);
				rptMapConfs.put(rptTplId, cacheDtosOfRpt);
				continue;
			}
			cacheDtosOfRpt.add(editCacheDto);
		}
		// 按报表模板保存复制的对照底稿
		for (Map.Entry<Long, List<ReportCacheDto>> entry : rptMapConfs.entrySet()) {
			Long rptTplId = entry.getKey();
			DynamicObject rptTpl = rptTplIdMap.get(rptTplId);
			// DTOs whose report id was not among the input templates are skipped.
			if (HRObjectUtils.isEmpty(rptTpl)) {
				continue;
			}
			// Each template's copies are saved through its own invoker; no transaction is opened
			// here.
			CacheObjInvoker cacheObjInvoker = new ReportCacheInvoker(entry.getValue());
			cacheObjInvoker.add(rptTpl);
		}
	}

	/**
	 * 获取启用的，并且指定类型的模板
	 *
	 * @param reportClassifyId 模板类型
	 * @return 报表模板
	 */
	public DynamicObject[] queryEnableByClassify(Long reportClassifyId) {
		// Matches enabled templates of the classification with islocksample set, loading only
		// number, name and rpttype.
		QFilter enable = HrrQfilterUtils.enable();
		enable.and(HrrQfilterUtils.eqReportclassify(reportClassifyId));
		enable.and(new QFilter("islocksample", "=", "1"));
		return super.query("number,name,rpttype", enable.toArray());
	}

    /**
	 * 加载一个业务状态为启用的对象
	 *
	 * @param tableNumber 报表编号
	 * @return 报表模板
	 */
	public DynamicObject loadEnableByNumber(String tableNumber) {
		// Returns the first match, or null when none is found.
		DynamicObject[] rptTpls = loadEnableByNumbers(Lists.newArrayList(tableNumber));
		if (HRArrayUtils.isEmpty(rptTpls)) {
			return null;
		}
		return rptTpls[0];
	}

	/**
	 * 加载多个业务状态为启用的对象
	 *
	 * @param tableNumbers 报表编号
	 * @return 报表模板
	 */
	public DynamicObject[] loadEnableByNumbers(Collection<String> tableNumbers) {
		// Filters on the number list, the enable status and islocksample = "1", then loads full
		// objects including entries.
		QFilter qFilter = HrrQfilterUtils.inNumbers(tableNumbers);
		qFilter.and(HrrQfilterUtils.enable());
		qFilter.and(new QFilter("islocksample", "=", "1"));
		return super.loadDynamicObjectArray(qFilter.toArray());
	}

	/**
	 * 根据表编号 查询一个指定字段的数据
	 *
	 * @param tableNumber 表编号
	 * @param isAudit     是否查询已审核的数据
	 * @param fields      字段清单
	 * @return 报表模板
	 */
	public DynamicObject queryFieldByNumber(String tableNumber, boolean isAudit, String... fields) {
		// With isAudit, enable and publish filters are added. queryOne returns a single row with
		// only the requested fields.
		QFilter nameFilter = (new QFilter("number", "=", tableNumber));
		if (isAudit) {
			nameFilter.and(HrrQfilterUtils.enable());
			nameFilter.and(HrrQfilterUtils.isPublish());
		}
		return super.queryOne(String.join(",", fields), nameFilter.toArray());
	}

	/**
	 * 根据表编号 查询一个指定字段的数据
	 *
	 * @param tableNumbers 表编号
	 * @param fields       字段清单
	 * @return 报表模板
	 */
	public DynamicObject[] queryFieldByNumbers(Collection<String> tableNumbers, String... fields) {
		QFilter nameFilter = HrrQfilterUtils.inNumbers(tableNumbers);
		// With no fields given, the query falls back to the overload without a field list.
		if (HRArrayUtils.isNotEmpty(fields)) {
			return super.query(String.join(",", fields), nameFilter.toArray());
		}
		return super.query(nameFilter.toArray());
	}

	/**
	 * 根据表编号获得电子表格字符串，正在编辑状态的
	 *
	 * @param tableNumbers 报表编号
	 * @return json
	 */
	public Map<String, String> fetchSpreadJsonByNumbers(Set<String> tableNumbers) {
		// The map is keyed by number, so two templates sharing a number leave the later one's
		// JSON. A template with no editing entry maps to an empty string.
		DynamicObject[] rptTpls = loadEnableByNumbers(tableNumbers);
		Map<String, String> addSpreadJsonMap = Maps
				.newLinkedHashMapWithExpectedSize(rptTpls.length);
		for (DynamicObject rptTpl : rptTpls) {
			String currentJson = getCurrentJson(rptTpl);
			addSpreadJsonMap.put(rptTpl.getString("number"), currentJson);
		}
		return addSpreadJsonMap;
	}

	/**
	 * 删除缓存 dto 列表对应的对照数据
	 *
	 * @param deleteList 缓存 dto 列表
	 */
	public void deleteRptTplDtos(List<ReportCacheDto> deleteList) {
		// Wraps the list in an invoker and deletes; each DTO is expected to carry the DELETE
		// operate from setCacheDtosDeleteByIds.
		ReportCacheInvoker invoker = new ReportCacheInvoker(deleteList);
		invoker.delete();
	}

	/**
	 * 缓存需要删除的列表
	 *
	 * @param primaryKeyValues id列表
	 * @return ReportCacheDto
	 */
	public List<ReportCacheDto> setCacheDtosDeleteByIds(Object[] primaryKeyValues) {
		// Nothing is removed here; every mapping DTO of the loaded templates is marked DELETE and
		// returned for a delete step such as deleteRptTplDtos.
		DynamicObject[] rptTplList = super
				.loadDynamicObjectArray(primaryKeyValues);
		List<ReportCacheDto> dtoList = Lists.newArrayListWithExpectedSize(10);
		// 需要删除的反查关系
		List<ReportCacheDto> reportCacheDtos = RepCacheService.ins()
				.queryAllRptTplConfs(rptTplList);
		for (ReportCacheDto reportCacheDto : reportCacheDtos) {
			reportCacheDto.setOperate(OperateEnum.DELETE);
		}

		dtoList.addAll(reportCacheDtos);
		return dtoList;
	}

	/**
	 * 保存后服务端要进行的操作
	 *
	 * @return 命令集合
	 */
	public List<SpreadCommand> afterSaveBillCommands(SheetManager sheetManager) {
		// A border highlight command paired with the CLEAR area conf is added only when highlight
		// areas exist. The JSON save callback is always added last.
		List<SpreadCommand> commands = Lists.newArrayListWithExpectedSize(2);
		// 高亮区域
		List<List<Cell>> highlightAreas = sheetManager.getHighlightArea();
		if (HRCollUtil.isNotEmpty(highlightAreas)) {
			RptAreaConf clearAreaConf = sheetManager.areaConf(AreaSettingEnum.CLEAR);
			BorderHlStyleCommand styleCommand = new BorderHlStyleCommand(
					Pair.of(clearAreaConf, highlightAreas));
			commands.add(styleCommand);
		}
		// json 前端回调存储
		SaveSprJsonCommand saveCommand = new SaveSprJsonCommand(
				CallBackEnum.SAVE_SPREAD_DATA.getM());
		commands.add(saveCommand);
		return commands;
	}

	/**
	 * 查询报表模板正在编辑的分录
	 *
	 * @param rptTplId reportconf id
	 * @return 带有 电子表格JSON 的动态对象。Dynamic object with JSON tag
	 */
	public DynamicObject queryNowEntryEntity(String tagFieldKey, long rptTplId) {
		// Defaults querySample to true, so samplejson_tag is loaded too.
		return queryNowEntryEntity(tagFieldKey, rptTplId, true);
	}

	/**
	 * 查询报表模板正在编辑的分录
	 *
	 * @param tagFieldKey tag 字段
	 * @param rptTplId    reportconf id
	 * @param querySample querySample
	 * @return 带有 电子表格JSON 的动态对象。Dynamic object with JSON tag
	 */
	public DynamicObject queryNowEntryEntity(String tagFieldKey, long rptTplId, boolean querySample) {
		// An empty tagFieldKey falls back to json_tag. The last field, rpttype or samplejson_tag,
		// ends the list without a trailing comma.
		StringBuilder fields = new StringBuilder(100);
		if (HRStringUtils.isEmpty(tagFieldKey)) {
			tagFieldKey = "json_tag";
		}
		fields.append(tagFieldKey).append(",");
		fields.append("isnewversion").append(",");
		fields.append("isnowedit").append(",");
		fields.append("auditdatetime").append(",");
		fields.append("seq").append(",");
		fields.append("reportclassify").append(",");
		fields.append("collecttype").append(",");
		if (querySample) {
			fields.append("rpttype").append(",");
			fields.append("samplejson_tag");
		} else {
			fields.append("rpttype");
		}
		return loadOne(fields.toString(), rptTplId);
	}

	/**
	 * 查询报表模板正在编辑的分录
	 *
	 * @param tagFieldKey tag 字段
	 * @param rptTplIds    reportconf id
	 * @return 带有 电子表格JSON 的动态对象。Dynamic object with JSON tag
	 */
	public DynamicObject[] queryNowEntryEntityByIds(String tagFieldKey, Collection<Long> rptTplIds) {
		// Same field list as queryNowEntryEntity with the sample always included, loaded for all
		// ids in one call.
		StringBuilder fields = new StringBuilder(100);
		if (HRStringUtils.isEmpty(tagFieldKey)) {
			tagFieldKey = "json_tag";
		}
		fields.append(tagFieldKey).append(",");
		fields.append("isnewversion").append(",");
		fields.append("isnowedit").append(",");
		fields.append("auditdatetime").append(",");
		fields.append("seq").append(",");
		fields.append("reportclassify").append(",");
		fields.append("collecttype").append(",");
		fields.append("rpttype").append(",");
		fields.append("samplejson_tag");
		QFilter idFilter = new QFilter("id", "in", rptTplIds);
		return load(fields.toString(), idFilter.toArray());
	}

	/**
	 * 获取版本相对应的分录id
	 *
	 * @param rptTplIds 报表模板
	 * @param versionType 版本类型
	 * @return 集合
	 */
	public List<Long> getVersionEntryIds(Set<Long> rptTplIds, String versionType) {
		// versionType is an entry field name such as isnewversion or isnowedit. The entry flags
		// cannot be filtered in the query, so each entry is read and compared to the string
		// "true".
		QFilter idFilter = new QFilter("id", "in", rptTplIds);
		DynamicObject[] queryRptTpls = load("entryentity.id, entryentity.isnewversion, entryentity.isnowedit", idFilter.toArray());
		LOG.info("getVersionEntryIds query end....");
		List<Long> rptTplEntryIds = Lists.newArrayListWithExpectedSize(queryRptTpls.length);
		// 先查询出版本对应的rptTplEntryIds,但是由于这里无法用QFiler，所以需要去取出来再判断
		for (DynamicObject queryRptTpl : queryRptTpls) {
			DynamicObjectCollection entryEntity = queryRptTpl.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				String versionTypeRes = entry.getString(versionType);
				if (HRStringUtils.equals(versionTypeRes, "true")) {
					rptTplEntryIds.add(entry.getLong("id"));
				}
			}
		}
		return rptTplEntryIds;
	}

}
