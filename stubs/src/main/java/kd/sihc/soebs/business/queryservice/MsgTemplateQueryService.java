/*
 * Stand-in for the sibling module's message-template queries. Templates are stored records of
 * entity "soebs_msgtemplate": number, name, usescene (a soebs_usescene record), disunit (the
 * issuing unit the template belongs to; empty = every unit), sendchannel (CSV of "0" e-mail,
 * "1" SMS, "2" system notice), emailtheme, emailrichtext_tag (e-mail body), themesms, smstemplate,
 * themesys, systemplate, and entry dychannelentry (dysendtype, dysendnum, dytheme, dytemplate) for
 * custom channels.
 */
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgTemplateQueryService {
    public static final String ENTITY = "soebs_msgtemplate";

    /** The template with this id if it may be used by the issuing unit, else null. */
    public static DynamicObject selectMsgTemplate(Long templateId, Long disunitId) {
        DynamicObject template = new HRBaseServiceHelper(ENTITY).loadSingle(templateId);
        DynamicObject disunit = template == null ? null : template.getDynamicObject("disunit");
        return disunit == null || disunit.getLong("id") == disunitId ? template : null;
    }
}
