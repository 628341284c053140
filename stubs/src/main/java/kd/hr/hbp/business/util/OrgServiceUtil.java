/*
 * Stand-in for the HR platform's org service: the root of the administrative org tree is the
 * stored "haos_adminorghrf7" record whose Boolean field "isroot" is true. With no such record
 * there is no root to answer with, and the lookup fails.
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgServiceUtil {
    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghrf7");

    public static Long getHRRootOrgId() {
        return getAdminRootOrgId();
    }

    public static long getAdminRootOrgId() {
        DynamicObject root = ADMIN_ORG_HELPER.queryOne("id", new QFilter[]{new QFilter("isroot", "=", Boolean.TRUE)});
        if (root == null) {
            throw new KDBizException("No root admin org is stored: haos_adminorghrf7 needs a record with isroot = true.");
        }
        return root.getLong("id");
    }
}
