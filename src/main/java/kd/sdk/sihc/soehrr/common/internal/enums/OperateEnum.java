/*
 * Cache state of a ReportCacheDto: QUERY for a record loaded from its entity, ADD for a record to
 * insert, DELETE for a loaded record to remove. CacheObjInvoker persists ADD and DELETE records.
 */
package kd.sdk.sihc.soehrr.common.internal.enums;

public enum OperateEnum {
    QUERY, ADD, DELETE
}
