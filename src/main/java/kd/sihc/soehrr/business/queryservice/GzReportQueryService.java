/*
 * Reads one soehrr_gzreport record by id through a shared static helper, returning the header
 * columns together with either the trainentity rows or the competeentity rows.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class GzReportQueryService {
    private static HRBaseServiceHelper hrBaseServiceHelper;

    static {
        hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_gzreport");
    }

    public DynamicObjectCollection queryTrainEntityById(Long id) {
        // queryOriginalCollection returns flat rows: id, name, number and filltask are repeated
        // alongside each training entry's fields.
        return hrBaseServiceHelper.queryOriginalCollection("id,name,number,filltask,trainentity.id,trainentity.trainproject,trainentity.trainday,"
                + "trainentity.trainclass,trainentity.trainchannel,trainentity.abroadtrain", new QFilter[]{new QFilter("id", "=", id)});
    }

    public DynamicObjectCollection queryCompeteEntityById(Long id) {
        // Same flat shape, but with competition entry fields instead of training fields.
        return hrBaseServiceHelper.queryOriginalCollection("id,name,number,filltask,competeentity.id,competeentity.competeproject,"
                + "competeentity.competecategory,competeentity.competeaward", new QFilter[]{new QFilter("id", "=", id)});
    }
}
