/*
 * Builds the calculation environment: the constructor validates a CalculateInfo, runs its init and
 * then obtains the matching Calculater from CalculateFactory, which callers read through
 * getCalculater.
 */
package kd.sihc.soehrr.business.calculate.model;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sihc.soehrr.business.calculate.CalculateFactory;
import kd.sihc.soehrr.business.calculate.Calculater;

/**
 * 统计计算上下文
 */
public class CalculateContext {

    private Calculater calculater;
    private CalculateInfo calculateInfo;

    public CalculateContext(CalculateInfo calculateInfo) {
        this.calculateInfo = calculateInfo;
        // Validation runs before init and the factory call comes last, so the factory only
        // receives info that passed the checks and already has its fields derived.
        checkParamMustInput();
        //初始化统计信息
        this.calculateInfo.init();
        calculater = CalculateFactory.getCalculater(calculateInfo);
    }

    public Calculater getCalculater() {
        return calculater;
    }

    /**
     * Throws KDBizException on an empty page number, collect type or query filter; rptTypeEnum and
     * colList (and rowList for summaries) must be set too, since init dereferences them unchecked.
     */
    private void checkParamMustInput() {
        String pageNumber = calculateInfo.getPageNumber();
        if (HRStringUtils.isEmpty(pageNumber)) {
            throw new KDBizException("CalculateContext checkParamMustInput error:pageNumber is empty");
        }
        CollectTypeEnum collectType = this.calculateInfo.getCollectTypeEnum();
        if (collectType == null) {
            throw new KDBizException("CalculateContext checkParamMustInput error:collectType is empty");
        }
        QFilter queryFilter = this.calculateInfo.getQueryFilter();
        if (queryFilter == null) {
            throw new KDBizException("CalculateContext checkParamMustInput error:queryFilter is empty");
        }
    }
}
