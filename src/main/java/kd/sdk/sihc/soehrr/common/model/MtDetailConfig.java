/*
 * Everything one fill task's detail-data maintenance needs: the task, collect task, report
 * classification, data strategy and report filter ids, the fill unit (admin org), the source query
 * entity and the target detail entity, the field mapping (source column to detail property), the
 * conversion mode with its rule scenes or plugins, and the data period.
 */
package kd.sdk.sihc.soehrr.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * A plain holder with no checks: every field stays null, or false for existScene, until its setter
 * runs, and the setters store the reference passed in rather than a copy.
 */
public class MtDetailConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fillTaskId;
    private Long reportClassifyId;
    private Long collectTaskId;
    private Long dataStrategyId;
    private Long reportFilterId;
    private Long adminOrgId;
    private String queryEntityName;
    private String gzListName;
    private String transMode;
    /**
     * Each list element is a string-to-string map. The object serializes only if the List and Map
     * instances the caller passes are themselves serializable.
     */
    private List<Map<String, String>> droolsConfig;
    /**
     * The getter returns this same map, so a caller's later changes to it show through this
     * config.
     */
    private Map<String, String> fieldMapping;
    /**
     * The two dates bound the data period. Both are mutable Date objects held by reference, so
     * changing a returned Date changes the config.
     */
    private Date dataStartTime;
    private Date dataEndTime;
    /**
     * Because this is a primitive, a config whose flag was never set reads as false, never null.
     */
    private boolean existScene;

    /** The metadata of the source query entity. */
    public MainEntityType getQueryEntityType() {
        // The metadata is looked up again on each call, since nothing is cached here.
        // setQueryEntityName must have run first, because the name is the only input.
        return EntityMetadataCache.getDataEntityType(queryEntityName);
    }

    public Long getFillTaskId() {
        return fillTaskId;
    }

    public void setFillTaskId(Long fillTaskId) {
        this.fillTaskId = fillTaskId;
    }

    public Long getReportClassifyId() {
        return reportClassifyId;
    }

    public void setReportClassifyId(Long reportClassifyId) {
        this.reportClassifyId = reportClassifyId;
    }

    public Long getCollectTaskId() {
        return collectTaskId;
    }

    public void setCollectTaskId(Long collectTaskId) {
        this.collectTaskId = collectTaskId;
    }

    public Long getDataStrategyId() {
        return dataStrategyId;
    }

    public void setDataStrategyId(Long dataStrategyId) {
        this.dataStrategyId = dataStrategyId;
    }

    public Long getReportFilterId() {
        return reportFilterId;
    }

    public void setReportFilterId(Long reportFilterId) {
        this.reportFilterId = reportFilterId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public String getQueryEntityName() {
        return queryEntityName;
    }

    public void setQueryEntityName(String queryEntityName) {
        this.queryEntityName = queryEntityName;
    }

    public String getGzListName() {
        return gzListName;
    }

    public void setGzListName(String gzListName) {
        this.gzListName = gzListName;
    }

    public String getTransMode() {
        return transMode;
    }

    public void setTransMode(String transMode) {
        this.transMode = transMode;
    }

    public List<Map<String, String>> getDroolsConfig() {
        return droolsConfig;
    }

    public void setDroolsConfig(List<Map<String, String>> droolsConfig) {
        this.droolsConfig = droolsConfig;
    }

    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(Map<String, String> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    public Date getDataStartTime() {
        return dataStartTime;
    }

    public void setDataStartTime(Date dataStartTime) {
        this.dataStartTime = dataStartTime;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }

    public void setDataEndTime(Date dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    public boolean isExistScene() {
        return existScene;
    }

    public void setExistScene(boolean existScene) {
        this.existScene = existScene;
    }

    @Override
    public String toString() {
        // droolsConfig and fieldMapping are left out of the text, so a log line shows only ids,
        // names, the mode, the flag and the two dates. The dates are printed through
        // Date.toString.
        return "MtDetailConfig{fillTaskId=" + fillTaskId + ", reportClassifyId=" + reportClassifyId
                + ", collectTaskId=" + collectTaskId + ", dataStrategyId=" + dataStrategyId
                + ", reportFilterId=" + reportFilterId + ", adminOrgId=" + adminOrgId
                + ", queryEntityName=" + queryEntityName + ", gzListName=" + gzListName
                + ", transMode=" + transMode + ", existScene=" + existScene
                + ", dataStartTime=" + dataStartTime + ", dataEndTime=" + dataEndTime + "}";
    }
}
