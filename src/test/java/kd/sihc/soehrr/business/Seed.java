/*
 * The helpers every seed class shares (they extend it, so tests call them through any seed): save
 * a record with given fields, load one, a bare reference by id, a template's version entry id, a
 * form view over a record and its spreadsheet, the client calls a view queued, and a task run by
 * the stand-in scheduler.
 */
package kd.sihc.soehrr.business;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;

public class Seed {

    protected Seed() {
    }

    /** Saves a new record of the entity holding the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return save(record);
    }

    public static DynamicObject save(DynamicObject record) {
        new HRBaseServiceHelper(record.getDataEntityType().getName()).saveOne(record);
        return record;
    }

    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    /** An unsaved record of the entity holding only its id, as a reference field holds it. */
    public static DynamicObject ref(String entity, Object id) {
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    /** The id of the template's first version entry. */
    public static long entryId(DynamicObject tpl) {
        return tpl.getDynamicObjectCollection("entryentity").get(0).getLong("id");
    }

    /** A form view with the given form id whose model holds the record. */
    public static BaseView view(String formId, DynamicObject record) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return new BaseView(parameter, new AbstractFormDataModel(record));
    }

    /** The spreadsheet spreadap of the view holding the sheets. */
    public static SpreadModelParam spread(BaseView view, SheetManager sheets) {
        SpreadModelParam param = new SpreadModelParam();
        param.setView(view);
        param.setSpreadKey("spreadap");
        param.setSheetManager(sheets);
        return param;
    }

    /** The client calls of the given control method the view queued, in order. */
    public static List<ClientViewProxy.Call> calls(BaseView view, String method) {
        return view.getService(ClientViewProxy.class).getCalls().stream()
                .filter(call -> method.equals(call.getName())).collect(Collectors.toList());
    }

    /** Runs the task class through the stand-in scheduler and gives back its TaskInfo. */
    public static TaskInfo dispatch(String taskClass, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(taskClass);
        job.setParams(params);
        return ScheduleServiceHelper.queryTask(ScheduleServiceHelper.dispatch(job));
    }
}
