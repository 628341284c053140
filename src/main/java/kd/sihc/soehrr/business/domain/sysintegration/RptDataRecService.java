/*
 * Service helper bound to the soehrr_reportdatarec entity, which exposes one lazily created shared
 * instance through getInstance using a holder class; all of its behaviour comes from
 * HRBaseServiceHelper.
 */
package kd.sihc.soehrr.business.domain.sysintegration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * soehrr_reportdatarec   报表数据记录
 */
public class RptDataRecService extends HRBaseServiceHelper {
    private static final Log LOG = LogFactory.getLog(RptDataRecService.class);

    public RptDataRecService() {
        super("soehrr_reportdatarec");
    }


    private static class Instance {
        private static final RptDataRecService INSTANCE = new RptDataRecService();
    }

    public static RptDataRecService getInstance() {
        return Instance.INSTANCE;
    }
}
