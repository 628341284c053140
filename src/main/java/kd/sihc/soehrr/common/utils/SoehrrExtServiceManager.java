/*
 * Finds and creates the implementations of the module's extension points. Extensions are created
 * by class name (Class.forName, public no-arg constructor). Class names come from the records that
 * configure them: a toolbar or area plugin's extsrvpath, the data-validation app parameters, and
 * the extension registrations in soehrr_extservice (extpoint = the extension point's simple name,
 * bizkey = the data source or report classify id it serves, empty for all, extsrvpath, enable).
 * getFetchDataService chooses the detail-data service of a quick-fill detail list from its config.
 */
package kd.sihc.soehrr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.extpoint.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.business.extpoint.IAsyncImpExcelUpdDataService;
import kd.sdk.sihc.soehrr.business.extpoint.IAutoFillFormatDataService;
import kd.sdk.sihc.soehrr.business.extpoint.IDataValidateService;
import kd.sdk.sihc.soehrr.business.extpoint.ISumReportDataService;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soehrr.business.domain.quickfill.format.StdAutoFillFormatDataService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service.GZPReportDetailService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service.GZXOReportDetailService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service.GZXPReportDetailService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;

import org.apache.commons.lang3.tuple.Pair;

public final class SoehrrExtServiceManager {

    /** Registrations of extension implementations. */
    private static final String EXT_ENTITY = "soehrr_extservice";

    /** The detail list the per-employee salary service (GZP) always writes. */
    private static final String GZ_REPORT_LIST = "soehrr_gzreport";

    private SoehrrExtServiceManager() {
    }

    /** A new instance of the named class, which must implement or extend type. */
    public static <T> T newInstance(String classPath, Class<T> type) {
        try {
            Class<?> clazz = Class.forName(classPath.trim());
            if (!type.isAssignableFrom(clazz)) {
                throw new KDBizException(String.format(ResManager.loadKDString("扩展类“%1$s”不是“%2$s”的实现。",
                        "SoehrrExtServiceManager_0", "sihc-soehrr-common", new Object[0]), classPath, type.getName()));
            }
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("无法创建扩展类“%s”。",
                    "SoehrrExtServiceManager_1", "sihc-soehrr-common", new Object[0]), classPath));
        }
    }

    /** Extensions may run for a report classify that is not preset by the system. */
    public static boolean isAllowExtend(DynamicObject reportClassify) {
        return reportClassify != null && !reportClassify.getBoolean("issyspreset");
    }

    /**
     * The formatter registered for the data source, else the standard one; null when no data
     * source is given.
     */
    public static IAutoFillFormatDataService getAutoFillFormatData(String dataSource) {
        if (dataSource == null || dataSource.trim().isEmpty()) {
            return null;
        }
        String classPath = findExtPath(IAutoFillFormatDataService.class, dataSource);
        return classPath == null ? new StdAutoFillFormatDataService()
                : newInstance(classPath, IAutoFillFormatDataService.class);
    }

    /** The extra fill-task validator when data validation is switched on with a class, else null. */
    public static IDataValidateService getDataValidateService() {
        Pair<Boolean, String> param = new SystemParamExternalService().getDatavaliParm();
        if (!Boolean.TRUE.equals(param.getLeft()) || param.getRight() == null || param.getRight().trim().isEmpty()) {
            return null;
        }
        return newInstance(param.getRight(), IDataValidateService.class);
    }

    /** The registered hook run before imported detail rows are written, or null. */
    public static IAsyncImpExcelUpdDataService getAsyncImpExcelUpdDataService() {
        String classPath = findExtPath(IAsyncImpExcelUpdDataService.class, "");
        return classPath == null ? null : newInstance(classPath, IAsyncImpExcelUpdDataService.class);
    }

    /** The summary service registered for the report classify (or for all), or null. */
    public static ISumReportDataService getSumReportDataService(long reportClassifyId) {
        String classPath = findExtPath(ISumReportDataService.class, String.valueOf(reportClassifyId));
        if (classPath == null) {
            classPath = findExtPath(ISumReportDataService.class, "");
        }
        return classPath == null ? null : newInstance(classPath, ISumReportDataService.class);
    }

    /**
     * The detail-data service of a quick-fill list: GZP for the salary list soehrr_gzreport; for
     * other lists GZXO when the query entity's records are the fill units themselves (the fill
     * unit's org is one of them), else GZXP, which lists employees.
     */
    public static AbstractReportDetailService getFetchDataService(MtDetailConfig mtDetailConfig) {
        if (GZ_REPORT_LIST.equals(mtDetailConfig.getGzListName())) {
            return new GZPReportDetailService(mtDetailConfig);
        }
        Long adminOrgId = mtDetailConfig.getAdminOrgId();
        if (adminOrgId != null && adminOrgId != 0L
                && new HRBaseServiceHelper(mtDetailConfig.getQueryEntityName()).isExists(adminOrgId)) {
            return new GZXOReportDetailService(mtDetailConfig);
        }
        return new GZXPReportDetailService(mtDetailConfig);
    }

    /** Class name of the enabled registration of the extension point for the key, or null. */
    private static String findExtPath(Class<?> extPoint, String bizKey) {
        DynamicObject[] registrations = new HRBaseServiceHelper(EXT_ENTITY).query("bizkey,extsrvpath",
                new QFilter[]{new QFilter("extpoint", "=", extPoint.getSimpleName()), new QFilter("enable", "=", "1")});
        for (DynamicObject registration : registrations) {
            String key = registration.getString("bizkey");
            String classPath = registration.getString("extsrvpath");
            if (bizKey.equals(key == null ? "" : key.trim()) && classPath != null && !classPath.trim().isEmpty()) {
                return classPath;
            }
        }
        return null;
    }
}
