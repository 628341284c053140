package kd.sihc.soehrr.business.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;

class PermissionRepositoryTest {
    private final PermissionRepository repository = PermissionRepository.getInstance();

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(77L);
        HRBaseServiceHelper items = new HRBaseServiceHelper("perm_permitem");
        for (String[] item : new String[][]{{"VIEW01", "view"}, {"EDIT02", "edit"}}) {
            DynamicObject permItem = items.generateEmptyDynamicObject();
            permItem.set("id", item[0]);
            permItem.set("name", new LocaleString(item[1]));
            items.saveOne(permItem);
        }
        rolePerm("R1", "VIEW01", "EDIT02");
        rolePerm("R2", "VIEW01");
        HRBaseServiceHelper userRoles = new HRBaseServiceHelper("perm_userrole");
        DynamicObject userRole = userRoles.generateEmptyDynamicObject();
        userRole.set("user", 77L);
        userRole.set("role", "R2");
        userRoles.saveOne(userRole);
    }

    private void rolePerm(String roleId, String... permItems) {
        HRBaseServiceHelper rolePerms = new HRBaseServiceHelper("perm_roleperm");
        DynamicObject role = rolePerms.generateEmptyDynamicObject();
        DynamicObjectCollection rows = role.getDynamicObjectCollection("roleperm");
        for (String item : permItems) {
            DynamicObject row = rows.addNew();
            row.set("droleid", roleId);
            row.set("entity", ref("bos_entityobject", "soehrr_filltask"));
            row.set("permitem", ref("perm_permitem", item));
        }
        rolePerms.saveOne(role);
    }

    private static DynamicObject ref(String entity, String id) {
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    @Test
    void operatePermissionIsCheckedForTheCurrentUsersRoles() {
        assertEquals(Pair.of(true, "view"), repository.checkOperatePermission("soehrr_filltask", "VIEW01", "soehrr"));
        assertEquals(Pair.of(false, "edit"), repository.checkOperatePermission("soehrr_filltask", "EDIT02", "soehrr"));
        assertEquals(Pair.of(true, ""), repository.checkOperatePermission("soehrr_filltask", "NOSUCH", "soehrr"));
        assertEquals(Pair.of(true, ""), repository.checkOperatePermission("soehrr_filltask", "", "soehrr"));
    }

    @Test
    void aRoleCountsOnlyWhenItHoldsEveryItem() {
        assertEquals(Collections.singleton("R1"), repository.hasRolePermByMetaAndItem("soehrr_filltask",
                Arrays.asList("VIEW01", "EDIT02"), Arrays.asList("R1", "R2")));
        assertEquals(2, repository.hasRolePermByMetaAndItem("soehrr_filltask",
                Collections.singletonList("VIEW01"), Arrays.asList("R1", "R2")).size());
        assertEquals(0, repository.hasRolePermByMetaAndItem("soehrr_collecttask",
                Collections.singletonList("VIEW01"), Arrays.asList("R1", "R2")).size());
    }

    @Test
    void theLeftTreeKeepsTheGroupsOfTheQueriedRoles() {
        HRBaseServiceHelper roles = new HRBaseServiceHelper("perm_role");
        for (String[] role : new String[][]{{"R1", "G1"}, {"R2", "G2"}, {"R3", "G3"}}) {
            DynamicObject record = roles.generateEmptyDynamicObject();
            record.set("id", role[0]);
            record.set("group", ref("perm_rolegroup", role[1]));
            roles.saveOne(record);
        }
        QFilter groups = repository.filterLeftTreeGroup(new QFilter("id", "in", Arrays.asList("R1", "R2")));
        assertEquals("true true false", groups.test(ref("perm_rolegroup", "G1")) + " "
                + groups.test(ref("perm_rolegroup", "G2")) + " " + groups.test(ref("perm_rolegroup", "G3")));
    }

    private static DynamicObject org(long id) {
        DynamicObject org = new DynamicObject("haos_adminorghr");
        org.set("id", id);
        return org;
    }

    private static DynamicObject task(String entity, String unitField, long unit, long org) {
        DynamicObject task = new DynamicObject(entity);
        task.set(unitField, org(unit));
        task.set("org", org(org));
        new HRBaseServiceHelper(entity).saveOne(task);
        return task;
    }

    @Test
    void aTaskMayBeHandledWhenTheUsersOrgsHoldBothItsUnitAndItsOrg() {
        DynamicObject userRole = new DynamicObject("perm_userrole");
        userRole.set("user", 77L);
        userRole.set("org", 11L);
        new HRBaseServiceHelper("perm_userrole").saveOne(userRole);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCheckRightAppId("soehrr");
        BaseView view = new BaseView(parameter, new AbstractFormDataModel(new DynamicObject("soehrr_collecttask")));
        CollectTaskService collectTasks = CollectTaskService.ins();

        assertTrue(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 11L, 11L).getLong("id"), view));
        assertFalse(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 11L, 12L).getLong("id"), view));
        assertFalse(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 12L, 11L).getLong("id"), view));
        assertTrue(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 11L, 11L), view));
        assertFalse(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 12L, 11L), view));
        assertFalse(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 11L, 12L), view));
        // a role over all orgs lets every task through
        userRole.set("allorg", true);
        new HRBaseServiceHelper("perm_userrole").saveOne(userRole);
        assertTrue(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 12L, 12L).getLong("id"), view));
        assertTrue(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 12L, 12L), view));
    }
}
