/*
 * The cache of one sheet's ReportCacheDto records (template configuration, user-input cells,
 * check styles). The list is live: DTOs read from it are the cached ones, so changing their state
 * changes the cache. The list getters are raw, typed by the caller's target. delete() removes the DELETE records from their entities and from the cache;
 * add() saves the ADD records and marks them QUERY. In a page cache the list is kept as JSON, one
 * {"c": class, "v": fields} object per DTO.
 */
package kd.sdk.sihc.soehrr.common.internal.invoker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

public class CacheObjInvoker {

    private static final SerializeConfig FIELD_WRITER = new SerializeConfig(true);
    private static final ParserConfig FIELD_READER = new ParserConfig(true);

    private final List<ReportCacheDto> cacheDtoList = new ArrayList<>(16);

    public void clearCache() {
        cacheDtoList.clear();
    }

    /** The cached DTOs themselves (not a copy). */
    public List<ReportCacheDto> getCacheDtoList() {
        return cacheDtoList;
    }

    public void setCacheDtoList(List<? extends ReportCacheDto> cacheDtos) {
        cacheDtos.forEach(this::setCacheDto);
    }

    /** Puts the DTO into the cache unless this very DTO is cached already. */
    public void setCacheDto(ReportCacheDto cacheDto) {
        if (cacheDtoList.stream().noneMatch(dto -> dto == cacheDto)) {
            cacheDtoList.add(cacheDto);
        }
    }

    /** Every cached DTO of the entity, whatever its state. */
    @SuppressWarnings("rawtypes")
    public List getAllByEntityId(String entityId) {
        return select(entityId, null, null);
    }

    /** The cached DTOs of the entity that are not marked DELETE. */
    @SuppressWarnings("rawtypes")
    public List getAllEnableByEntityId(String entityId) {
        return select(entityId, null, OperateEnum.DELETE);
    }

    /** The loaded DTOs of the entity still in use (state QUERY; those marked DELETE are left out). */
    @SuppressWarnings("rawtypes")
    public List query(String entityId) {
        return select(entityId, OperateEnum.QUERY, null);
    }

    /** The new DTOs (ADD) of the entity. */
    @SuppressWarnings("rawtypes")
    public List getAdd(String entityId) {
        return select(entityId, OperateEnum.ADD, null);
    }

    /** The new DTOs (ADD) by entity; entities without any are absent. */
    public Map<String, List<ReportCacheDto>> getAllAdd() {
        return cacheDtoList.stream().filter(dto -> dto.getOperate() == OperateEnum.ADD)
                .collect(Collectors.groupingBy(ReportCacheDto::getEntityId, LinkedHashMap::new, Collectors.toList()));
    }

    private List<ReportCacheDto> select(String entityId, OperateEnum only, OperateEnum except) {
        return cacheDtoList.stream()
                .filter(dto -> entityId.equals(dto.getEntityId()))
                .filter(dto -> only == null || dto.getOperate() == only)
                .filter(dto -> except == null || dto.getOperate() != except)
                .collect(Collectors.toList());
    }

    /** Removes the stored rows of the DELETE records, then drops those records from the cache. */
    public void delete() {
        List<ReportCacheDto> deletes = cacheDtoList.stream().filter(dto -> dto.getOperate() == OperateEnum.DELETE)
                .collect(Collectors.toList());
        Map<String, List<Long>> idsByEntity = deletes.stream().filter(dto -> dto.getId() != 0L)
                .collect(Collectors.groupingBy(ReportCacheDto::getEntityId, LinkedHashMap::new,
                        Collectors.mapping(ReportCacheDto::getId, Collectors.toList())));
        idsByEntity.forEach((entityId, ids) ->
                new HRBaseServiceHelper(entityId).deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)}));
        cacheDtoList.removeAll(deletes);
    }

    /** Saves the ADD records as they are (fill-task records carry their own owner fields). */
    public void add() {
        add(null);
    }

    /**
     * Saves the ADD records under a template: a record without a template or version entry gets
     * the template's id and the id of its version entry being edited.
     */
    public void add(DynamicObject rptTpl) {
        long editEntryId = RptTplService.getInstance().getCurrentEntryId(rptTpl);
        Map<String, List<DynamicObject>> rowsByEntity = new LinkedHashMap<>();
        List<ReportCacheDto> adds = cacheDtoList.stream().filter(dto -> dto.getOperate() == OperateEnum.ADD)
                .collect(Collectors.toList());
        for (ReportCacheDto dto : adds) {
            if (rptTpl != null && dto.getReportId() == 0L) {
                dto.setReportId(rptTpl.getLong("id"));
                dto.setRptTplNumber(rptTpl.getString("number"));
            }
            if (rptTpl != null && dto.getRepEntryId() == 0L) {
                dto.setRepEntryId(editEntryId);
            }
            if (dto.getId() == 0L) {
                dto.setId(ID.genLongId());
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(dto.getEntityId());
            DynamicObject row = helper.generateEmptyDynamicObject();
            dto.dto2Dy(row);
            rowsByEntity.computeIfAbsent(dto.getEntityId(), key -> new ArrayList<>()).add(row);
        }
        rowsByEntity.forEach((entityId, rows) ->
                new HRBaseServiceHelper(entityId).save(rows.toArray(new DynamicObject[0])));
        adds.forEach(dto -> dto.setOperate(OperateEnum.QUERY));
    }

    /** The cached DTOs as JSON: one {"c": class name, "v": the DTO's fields} object each. */
    public JSONArray toJson() {
        JSONArray array = new JSONArray(cacheDtoList.size());
        for (ReportCacheDto dto : cacheDtoList) {
            JSONObject item = new JSONObject(2);
            item.put("c", dto.getClass().getName());
            item.put("v", JSON.parseObject(JSON.toJSONString(dto, FIELD_WRITER)));
            array.add(item);
        }
        return array;
    }

    /** Refills the cache from JSON written by toJson. */
    public void fromJson(JSONArray array) {
        cacheDtoList.clear();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            try {
                Class<?> clazz = Class.forName(item.getString("c"));
                cacheDtoList.add((ReportCacheDto) JSON.parseObject(item.getJSONObject("v").toJSONString(), clazz, FIELD_READER));
            } catch (ClassNotFoundException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
