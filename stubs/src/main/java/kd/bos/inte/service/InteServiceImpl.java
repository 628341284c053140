/*
 * Stand-in for the platform's internationalization service: a user's language is field "language"
 * (String, e.g. "en_US") of that user's stored "bos_user" record (by id); a user without one gets
 * the language of the current request.
 */
package kd.bos.inte.service;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InteServiceImpl {
    public EnabledLang getUserLang(long userId) {
        DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne("language", userId);
        String language = user == null ? null : user.getString("language");
        return new EnabledLang(StringUtils.defaultIfEmpty(language, RequestContext.get().getLang().getLangTag()));
    }
}
