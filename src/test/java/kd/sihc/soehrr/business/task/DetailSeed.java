/*
 * Seeds the stand-in store for the detail-list tests: the admin org tree, a collect
 * task with its data period, a fill task of unit U1, a data strategy that fills the talent detail
 * list from the talent query entity (field mapping and one rule scene), and the query entity's
 * person rows.
 */
package kd.sihc.soehrr.business.task;

import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.SOURCE;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.ref;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.save;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

public final class DetailSeed {
    public static final String QUERY = "hrpi_talentquery";
    public static final long STRATEGY = 6001L;
    public static final long CLASSIFY = 5001L;
    public static final long COLLECT_TASK = 7001L;
    public static final long UNIT = 9001L;
    public static final Date END = date(2024, 6, 30);

    private DetailSeed() {
    }

    public static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    private static void org(long id, String number, String longNumber, boolean root) {
        save("haos_adminorghrf7", "id", id, "number", number, "structlongnumber", longNumber, "isroot", root,
                "iscurrentversion", "1", "status", "C", "enable", "1");
    }

    /** Everything but the fill task; returns nothing. */
    public static void seedBase() {
        MemoryStore.clear();
        org(1L, "ROOT", "01", true);
        org(UNIT, "U1", "01!02", false);
        org(9002L, "U1A", "01!02!03", false);
        org(9003L, "U2", "01!04", false);
        save("hbss_unitmapadminorg", "adminorg", UNIT, "supervisoryunit", 8001L);
        DynamicObject collect = new DynamicObject("soehrr_collecttask");
        collect.set("id", COLLECT_TASK);
        DynamicObject period = collect.getDynamicObjectCollection("taskfillobjs").addNew();
        period.set("datastarttime", date(2024, 1, 1));
        period.set("dataendtime", END);
        save(collect);
        String[] fields = {"name", "gender", "age", "salary", "empnumber"};
        DynamicObject strategy = new DynamicObject("soehrr_datastrategy");
        strategy.set("id", STRATEGY);
        strategy.set("personqueryobj", QUERY);
        strategy.set("personbizobj", SOURCE);
        strategy.set("transmode", "0");
        strategy.set("report", ref("soehrr_reportplan", 4001L));
        for (int i = 0; i < fields.length; i++) {
            save("soehrr_reportfield", "id", 520L + i, "number", fields[i]);
            DynamicObject mapping = strategy.getDynamicObjectCollection("fieldsmapping").addNew();
            mapping.set("queryfieldnumber", fields[i]);
            mapping.set("reportfield", ref("soehrr_reportfield", 520L + i));
        }
        DynamicObject scene = strategy.getDynamicObjectCollection("sceneentity").addNew();
        scene.set("scenecode", "sc_grade");
        scene.set("scenename", "Grade");
        scene.set("scenevar", "person");
        save(strategy);
        save("brm_scene", "number", "sc_grade");
        save("soebs_rulescene", "bizapp", "soehrr", "scenenumber", "sc_grade", "condfield", "person.gender",
                "condvalue", "F", "field", "person.grade", "entitytype", SOURCE, "fieldtype", "text", "value", "W");
        // a row the list holds from an earlier task: the list's fields are known from it
        save(SOURCE, "filltask", 1L, "fillbusinessstatus", "B", "employee", 1L, "boid", 1L, "name", "Old", "gender", "M",
                "age", 70, "salary", 1, "empnumber", "E0", "grade", "-", "startdate", END, "enddate", END,
                "collecttask", 1L, "reportclassify", 1L, "fillunit", 1L, "sourcetype", "0", "supervisoryunit", 1L,
                "belongdate", END, "reportstatus", "A");
    }

    /** A fill task of unit U1 under the collect task; returns its id. */
    public static long fillTask() {
        return save("soehrr_filltask", "name", "Task U1", "solution", COLLECT_TASK, "exeunit", ref("haos_adminorghrf7", UNIT),
                "fastfillstatus", "A", "ismodifyafterfill", false).getLong("id");
    }

    /** A person of the query entity, valid on END, in the given org. */
    public static long person(String empNumber, String name, String gender, int age, int salary, long org) {
        DynamicObject posOrg = new DynamicObject("hrpi_empposorgrel");
        posOrg.set("adminorg", org);
        posOrg.set("startdate", date(2020, 1, 1));
        posOrg.set("enddate", date(2999, 12, 31));
        DynamicObject empEnt = new DynamicObject("hrpi_empentrel");
        empEnt.set("startdate", date(2020, 1, 1));
        empEnt.set("enddate", date(2999, 12, 31));
        return save(QUERY, "empnumber", empNumber, "name", name, "gender", gender, "age", age, "salary", salary,
                "iscurrentversion", "0", "isdeleted", "0", "datastatus", "1", "bsed", date(2020, 1, 1),
                "bsled", date(2999, 12, 31), "hrpi_empposorgrel", posOrg, "hrpi_empentrel", empEnt).getLong("id");
    }
}
