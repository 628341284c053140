/*
 * Seeds the records the collect-task jobs read (units, classify, templates with one
 * spreadsheet version each, fill-unit plans with notifiers, message templates, attachments) through
 * the stand-in store; also new form records of DIS, and the picker rows and report rows those tests
 * compare.
 */
package kd.sihc.soehrr.business;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;

public final class CollectSeed extends Seed {
    public static final long DIS = 100L;
    public static final long U1 = 101L;
    public static final long U2 = 102L;
    public static final long U3 = 103L;
    public static final long CLS = 200L;
    public static final long T1 = 301L;
    public static final long T2 = 302L;

    private CollectSeed() {
    }

    /** Empties the store, sets user 1 in org DIS and seeds units, classify and two templates. */
    public static void base() {
        MemoryStore.clear();
        ReminderMessageService.clearSentMessages();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(DIS);
        org(DIS, "Head office", "01");
        org(U1, "Unit one", "02");
        org(U2, "Unit two", "03");
        org(U3, "Unit three", "04");
        save("soehrr_reportclassify", "id", CLS, "name", "Staff", "status", "C", "enable", "1", "iscycrpt", false,
                "issysgetdata", false);
        periodType(1040L, "month");
        periodType(1010L, "year");
        save("soehrr_belongperiod", "id", 1110L, "name", "Whole year", "index", 1, "periodtype", load("soehrr_periodtype", 1010L));
        template(T1, "T01", "Head count", 3011L);
        template(T2, "T02", "Salaries", 3021L);
    }

    private static void org(long id, String name, String sortcode) {
        save("haos_adminorghrf7", "id", id, "name", name, "number", "ORG" + id, "sortcode", sortcode, "enable", "1");
    }

    /** A published monthly template of the classify, created by DIS, whose single version holds a one-sheet workbook named after it. */
    private static void template(long id, String number, String name, long entryId) {
        DynamicObject tpl = new DynamicObject("soehrr_rpttpl");
        tpl.set("id", id);
        tpl.set("number", number);
        tpl.set("name", name);
        tpl.set("reportclassify", load("soehrr_reportclassify", CLS));
        tpl.set("enable", "1");
        tpl.set("status", "C");
        tpl.set("rpttype", "1");
        tpl.set("createorg", DIS);
        tpl.set("periodtype", load("soehrr_periodtype", 1040L));
        DynamicObject version = tpl.getDynamicObjectCollection("entryentity").addNew();
        version.set("id", entryId);
        version.set("isnewversion", true);
        version.set("json_tag", GzipTools.compressJson(workbook(number, name, "Unit: #{Unit}", 0)));
        save(tpl);
        save("soehrr_rpttplarea", "reportconfid", tpl, "repentryid", entryId, "areatype", "1", "areapoint", "1:0:2:1");
    }

    /** A one-sheet workbook: row 0 the title (locked), rows 1 and 2 the given values, row 3 empty. */
    public static String workbook(String sheet, String title, Object row1, Object row2) {
        return "{\"sheets\":{\"" + sheet + "\":{\"name\":\"" + sheet + "\",\"data\":{\"dataTable\":{"
                + "\"0\":{\"0\":{\"value\":\"" + title + "\",\"style\":{\"locked\":true}}},"
                + "\"1\":{\"0\":{\"value\":\"" + row1 + "\"}},\"2\":{\"0\":{\"value\":" + row2 + "}},\"3\":{\"0\":{}}},"
                + "\"defaultDataNode\":{\"style\":{\"locked\":true}}}}},\"sheetCount\":1}";
    }

    /** A yearly collect task of DIS (status A) asking both templates from the given units. */
    public static DynamicObject collectTask(long id, long... units) {
        DynamicObject task = new DynamicObject("soehrr_collecttask");
        task.set("id", id);
        task.set("number", "CT" + id);
        task.set("name", "Collect " + id);
        task.set("org", load("haos_adminorghrf7", DIS));
        task.set("disunit", load("haos_adminorghrf7", DIS));
        task.set("reportclassify", load("soehrr_reportclassify", CLS));
        task.set("year", "2024");
        task.set("status", "A");
        task.set("isfastautofill", false);
        task.set("starttime", new Date(System.currentTimeMillis() - 86400000L));
        task.set("endtime", new Date(System.currentTimeMillis() + 86400000L * 10));
        task.set("desc", "please fill");
        for (long[] tpl : new long[][] {{T1, 3011L}, {T2, 3021L}}) {
            DynamicObject row = task.getDynamicObjectCollection("taskfillobjs").addNew();
            row.set("rpttpl", load("soehrr_rpttpl", tpl[0]));
            row.set("repentryid", tpl[1]);
            row.set("periodtype", load("soehrr_periodtype", 1010L));
            row.set("belongperiod", load("soehrr_belongperiod", 1110L));
            for (long unit : units) {
                DynamicObject fillUnit = row.getDynamicObjectCollection("fillunits").addNew();
                fillUnit.set("fbasedataid", load("haos_adminorghrf7", unit));
                fillUnit.set("fbasedataid_id", unit);
            }
        }
        save(task);
        return load("soehrr_collecttask", id);
    }

    /**
     * An enabled monthly cyclic plan of DIS asking template T1 from U1 with the message template,
     * and the rows of the distribution-date query entity, {belongyear, month, fill start, fill end} each
     * (data dates spanning the month).
     */
    public static DynamicObject cycPlan(long id, DynamicObject msgTemplate, Object[]... dates) {
        DynamicObject period = periodType(1040L, "month");
        DynamicObject plan = new DynamicObject("soehrr_cyccollecttask");
        plan.set("id", id);
        plan.set("number", "CYC" + id);
        plan.set("name", "Monthly staff");
        plan.set("org", load("haos_adminorghrf7", DIS));
        plan.set("disunit", load("haos_adminorghrf7", DIS));
        plan.set("reportclassify", load("soehrr_reportclassify", CLS));
        plan.set("cycperiodtype", period);
        plan.set("enable", "1");
        plan.set("islarge", false);
        plan.set("isfastautofill", false);
        plan.set("issuefillunitlevel", "0");
        plan.set("msgtemplate", msgTemplate);
        DynamicObject row = plan.getDynamicObjectCollection("taskfillobjs").addNew();
        row.set("rpttpl", load("soehrr_rpttpl", T1));
        row.getDynamicObjectCollection("fillunits").addNew().set("fbasedataid", load("haos_adminorghrf7", U1));
        long entryId = id * 10;
        for (Object[] date : dates) {
            DynamicObject month = belongPeriod(1040L, (Integer) date[1]);
            DynamicObject entry = plan.getDynamicObjectCollection("entryentity").addNew();
            DynamicObject query = new DynamicObject("soehrr_querydisdate");
            query.set("id", ++entryId);
            query.set("cid", id);
            for (DynamicObject target : new DynamicObject[] {entry, query}) {
                target.set("belongyear", date[0]);
                target.set("belongperiod", month);
                target.set("startdateval", date[2]);
                target.set("enddateval", date[3]);
                Calendar month0 = Calendar.getInstance();
                month0.clear();
                month0.set((Integer) date[0], (Integer) date[1] - 1, 1);
                target.set("datastarttimeval", month0.getTime());
                month0.add(Calendar.MONTH, 1);
                month0.add(Calendar.DAY_OF_MONTH, -1);
                target.set("dataendtimeval", month0.getTime());
            }
            save(query);
        }
        save(plan);
        return load("soehrr_cyccollecttask", id);
    }

    private static DynamicObject periodType(long id, String number) {
        save("soehrr_periodtype", "id", id, "number", number);
        return load("soehrr_periodtype", id);
    }

    /** The belong period of that index of the period type (saved once). */
    public static DynamicObject belongPeriod(long typeId, int index) {
        long id = typeId * 100 + index;
        if (load("soehrr_belongperiod", id) == null) {
            save("soehrr_belongperiod", "id", id, "name", "P" + index, "index", index, "periodtype", load("soehrr_periodtype", typeId));
        }
        return load("soehrr_belongperiod", id);
    }

    /** An employee on the job (with contact record and user) who is notifier of a unit in the plan. */
    public static DynamicObject employee(long id, String name) {
        save("hrpi_employee", "id", id, "name", name, "person", id + 5000L, "businessstatus", "1", "userid", id + 9000L);
        save("hrpi_percontact", "employee", load("hrpi_employee", id), "busemail", name.toLowerCase().replace(' ', '.') + "@example.org",
                "phone", "555" + id, "iscurrentversion", "1");
        return load("hrpi_employee", id);
    }

    /** DIS's enabled, audited plan for the classify: each unit an entry with the employee (or none) as notifier. */
    public static DynamicObject plan(long[] units, long[] notifiers) {
        return plan(DIS, units, notifiers);
    }

    /** The plan of that issuing unit (saved; change and save again to add aliases or instead units). */
    public static DynamicObject plan(long disunit, long[] units, long[] notifiers) {
        DynamicObject plan = new DynamicObject("soehrr_fillunitplan");
        plan.set("disunit", load("haos_adminorghrf7", disunit));
        plan.set("enable", "1");
        plan.set("status", "C");
        plan.set("scene", "A");
        DynamicObject cls = plan.getDynamicObjectCollection("reportclassify").addNew();
        cls.set("fbasedataid", load("soehrr_reportclassify", CLS));
        cls.set("fbasedataid_id", CLS);
        for (int i = 0; i < units.length; i++) {
            DynamicObject entry = plan.getDynamicObjectCollection("entryentity").addNew();
            entry.set("exeunit", load("haos_adminorghrf7", units[i]));
            if (notifiers[i] != 0L) {
                DynamicObject notifier = entry.getDynamicObjectCollection("msgnotifier").addNew();
                notifier.set("fbasedataid", load("hrpi_employee", notifiers[i]));
                notifier.set("fbasedataid_id", notifiers[i]);
            }
        }
        save(plan);
        return load("soehrr_fillunitplan", (Long) plan.getPkValue());
    }

    /** A message template of DIS sending on the given channels, its texts naming the task and unit. */
    public static DynamicObject msgTemplate(long id, String sendChannel) {
        save("soebs_msgtemplate", "id", id, "number", "MSG" + id, "sendchannel", sendChannel, "themesys", "Fill ${colltaskname}",
                "systemplate", "${fillunitname}: fill ${colltaskname} by ${endtime}", "emailtheme", "Fill ${colltaskname}",
                "emailrichtext_tag", "<p>${fillunitname}: fill ${colltaskname}</p>");
        return load("soebs_msgtemplate", id);
    }

    /**
     * A new reminder form record using the template; an earlier reminder is saved first, so the
     * form's entry fields (units, notifiers) are known to the stand-in model as references.
     */
    public static DynamicObject msgForm(DynamicObject template) {
        DynamicObject earlier = new DynamicObject("soehrr_msgsend");
        earlier.set("msgtemplate", template);
        for (String entry : new String[] {"entryentity", "treeentryentity"}) {
            DynamicObject row = earlier.getDynamicObjectCollection(entry).addNew();
            row.set("filltaskid", 0L);
            for (String unit : new String[] {"exeunit", "disunit", "insteadunit"}) {
                row.set(unit, load("haos_adminorghrf7", DIS));
            }
            row.getDynamicObjectCollection("msgnotifier").addNew().set("fbasedataid", template);
        }
        save(earlier);
        DynamicObject form = new DynamicObject("soehrr_msgsend");
        form.set("msgtemplate", template);
        return form;
    }

    /** A new, unsaved form record of the entity issued by DIS (org and publishing unit) for the classify. */
    public static DynamicObject form(String entity) {
        DynamicObject form = new DynamicObject(entity);
        form.set("org", load("haos_adminorghrf7", DIS));
        form.set("disunit", load("haos_adminorghrf7", DIS));
        form.set("reportclassify", load("soehrr_reportclassify", CLS));
        return form;
    }

    /** An attachment of the panel attachmentpanelap on the record of the form. */
    public static void attachment(String formId, String pkId, String name) {
        save("bos_attachment", "formid", formId, "pkid", pkId, "panel", "attachmentpanelap", "name", name,
                "url", "/soehrr/" + name, "lastModified", new Date());
    }

    /** The rows a list picker returns for the ids. */
    public static ListSelectedRowCollection picked(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    /** The report rows of a task, "template number [fill unit ids]" each. */
    public static List<String> rows(DynamicObject task) {
        return task.getDynamicObjectCollection("taskfillobjs").stream().map(r -> r.getDynamicObject("rpttpl").getString("number") + " "
                + r.getDynamicObjectCollection("fillunits").stream().map(u -> u.getLong("fbasedataid.id")).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }
}
