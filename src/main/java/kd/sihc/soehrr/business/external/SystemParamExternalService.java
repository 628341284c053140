/*
 * Reads report settings from the application parameters of app "soehrr" at the HR root
 * organization, and falls back to built-in defaults when a parameter is not set. Each method looks
 * up the root org id on its own and queries one or two keys, so the methods share no state and can
 * be called in any order. The numeric getters parse the string form of the stored value, so a
 * non-numeric value throws NumberFormatException instead of falling back to the default.
 */
package kd.sihc.soehrr.business.external;

import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.business.util.AppParamUtil;

import org.apache.commons.lang3.tuple.Pair;

public class SystemParamExternalService {

	private static Log LOG =  LogFactory.getLog(SystemParamExternalService.class);

	/**
	 * 获取系统参数附件导入最大数量
	 */
	public  Integer getFilemaxnum() {
		// Default used when the parameter is unset; a stored value of "200" would make this return
		// 200.
		int filemaxnum = 5000;
		// 取hr根组织
		Long defaultOrgId = OrgServiceUtil.getHRRootOrgId();
		// 调用通用获取系统参数值接口
		Object isOpenSihcCadm = AppParamUtil.getAppParam("soehrr", defaultOrgId, "filemaxnum");
		if (isOpenSihcCadm != null) {
			filemaxnum = Integer.parseInt(isOpenSihcCadm.toString());
		}
		return filemaxnum;
	}

	/**
	 * 获取加载excel时的加载行数
	 */
	public Integer getLoadnum() {
		// Default row count used when the "loadnum" parameter is unset.
		int loadnum = 500;
		// 取hr根组织
		Long defaultOrgId = OrgServiceUtil.getHRRootOrgId();
		// 调用通用获取系统参数值接口
		Object isOpenSihcCadm = AppParamUtil.getAppParam("soehrr", defaultOrgId, "loadnum");
		if (isOpenSihcCadm != null) {
			loadnum = Integer.parseInt(isOpenSihcCadm.toString());
		}
		return loadnum;
	}

	/**
	 * 报表最大行数
	 */
	public Integer getAllowMaxRow() {
		// Default row limit used when the "allowmaxrow" parameter is unset.
		int allowmaxrow = 1000;
		// 取hr根组织
		Long defaultOrgId = OrgServiceUtil.getHRRootOrgId();
		// 调用通用获取系统参数值接口
		Object isOpenSihcCadm = AppParamUtil.getAppParam("soehrr", defaultOrgId, "allowmaxrow");
		if (isOpenSihcCadm != null) {
			allowmaxrow = Integer.parseInt(isOpenSihcCadm.toString());
		}
		return allowmaxrow;
	}

	/**
	 *允许报表反向检查
	 */
	public boolean getAllowReverseCheck() {
		// 取hr根组织
		Long defaultOrgId = OrgServiceUtil.getHRRootOrgId();
		// 调用通用获取系统参数值接口
		Object allowReverseCheck = AppParamUtil.getAppParam("soehrr", defaultOrgId, "allowreversecheck");
		// A missing value, or any text other than "true" (ignoring case, as Boolean.parseBoolean
		// does), gives false.
		return Objects.nonNull(allowReverseCheck) && Boolean.parseBoolean(allowReverseCheck.toString());
	}

	/**
	 * 获取限额校验扩展类路径
	 */
	public Pair<Boolean, String> getDatavaliParm() {
		// 取hr根组织
		Long DEFAULT_ORG_ID = OrgServiceUtil.getHRRootOrgId();
		// 调用通用获取系统参数值接口
		Object datavali = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "datavali");
		Object extpluginpath = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "extpluginpath");

		// Both parameters must be non-empty, otherwise validation counts as off with an empty
		// path, so callers always get a non-null Pair.
		if (HRObjectUtils.isEmpty(datavali) || HRObjectUtils.isEmpty(extpluginpath)) {
			return Pair.of(false, "");
		}
		// The datavali value is cast directly, so it must be stored as a Boolean.
		return Pair.of((Boolean) datavali, extpluginpath.toString());
	}

	public boolean isDislayToolbar(boolean isSumReport) {
		// 取hr根组织
		Long DEFAULT_ORG_ID = OrgServiceUtil.getHRRootOrgId();
		Object param = null;
		if (isSumReport) {
			// 调用通用获取系统参数值接口
			param = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "sreporttoolbar");
		} else {
			// 调用通用获取系统参数值接口
			param = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "freporttoolbar");
		}
		// Summary and other reports read separate keys; an unset key hides the toolbar.
		return param != null && (Boolean) param;
	}
}
