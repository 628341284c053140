/*
 * Reads the data-check rules of report templates (soehrr_rpttplverrule) for the sheet caches: by
 * template version entry, by template and entry, or by template. Each rule row becomes a
 * RepValidatorDto. It also names the templates a rule expression refers to ("T01!3:5" refers to
 * T01) and, when a template is copied under a new number, points the copied rules at that number.
 */
package kd.sihc.soehrr.business.domain.rpttplvalidatort;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.common.check.ExpressionEvaluator;
import kd.sihc.soehrr.common.check.ExpressionSplitor;
import kd.sihc.soehrr.common.dto.RepValidatorDto;

public class RptTplValidatorService extends HRBaseServiceHelper implements QueryInitCache {

    private static final RptTplValidatorService INSTANCE = new RptTplValidatorService();

    private RptTplValidatorService() {
        super("soehrr_rpttplverrule");
    }

    public static RptTplValidatorService getInstance() {
        return INSTANCE;
    }

    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        return loadDynamicObjectArray(new QFilter("repentryid", "in", rptEntryIds).toArray());
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        return Arrays.asList(loadDynamicObjectArray(HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId)));
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplIds) {
        return loadDynamicObjectArray(new QFilter("reportconfid", "in", rptTplIds).toArray());
    }

    @Override
    public String getCacheClass() {
        return RepValidatorDto.class.getName();
    }

    /** Rewrites the old template number to the new one in every rule expression of the list. */
    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam,
            DynamicObject oldRptTpl, String newRptTplNumber) {
        String oldNumber = oldRptTpl.getString("number");
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (!(cacheDto instanceof RepValidatorDto)) {
                continue;
            }
            RepValidatorDto rule = (RepValidatorDto) cacheDto;
            String expression = rule.getExpression();
            for (String item : new LinkedHashSet<>(ExpressionSplitor.splitItem(expression))) {
                int mark = item.indexOf('!');
                if (item.substring(0, mark).trim().equals(oldNumber)) {
                    expression = ExpressionEvaluator.replaceAllForExpression(expression, item,
                            newRptTplNumber + item.substring(mark));
                }
            }
            rule.setExpression(expression);
        }
    }

    /** Template numbers the rule expression refers to, in order of appearance. */
    public Set<String> getExpressionSheetNumbers(RepValidatorDto rule) {
        Set<String> numbers = new LinkedHashSet<>();
        for (String item : ExpressionSplitor.splitItem(rule.getExpression())) {
            numbers.add(item.substring(0, item.indexOf('!')).trim());
        }
        return numbers;
    }
}
