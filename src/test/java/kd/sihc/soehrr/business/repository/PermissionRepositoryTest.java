/*
 * Permission checks of the current user: operate permissions of the roles, roles holding every
 * item, the role groups of the left tree, and whether the user's orgs may handle a task.
 */
package kd.sihc.soehrr.business.repository;

import static kd.sihc.soehrr.business.Seed.ref;
import static kd.sihc.soehrr.business.Seed.save;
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
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;
import kd.sihc.soehrr.business.Seed;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;

class PermissionRepositoryTest {
    private final PermissionRepository repository = PermissionRepository.getInstance();

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        // User 77 becomes the current user and, through the perm_userrole row saved below, holds
        // only role R2, which has VIEW01 but not EDIT02.
        RequestContext.get().setCurrUserId(77L);
        save("perm_permitem", "id", "VIEW01", "name", new LocaleString("view"));
        save("perm_permitem", "id", "EDIT02", "name", new LocaleString("edit"));
        rolePerm("R1", "VIEW01", "EDIT02");
        rolePerm("R2", "VIEW01");
        save("perm_userrole", "user", 77L, "role", "R2");
    }

    /**
     * Each item becomes one roleperm row tying the role to entity soehrr_filltask and that item,
     * and all rows are saved in a single perm_roleperm object.
     */
    private void rolePerm(String roleId, String... permItems) {
        DynamicObject role = new DynamicObject("perm_roleperm");
        DynamicObjectCollection rows = role.getDynamicObjectCollection("roleperm");
        for (String item : permItems) {
            DynamicObject row = rows.addNew();
            row.set("droleid", roleId);
            row.set("entity", ref("bos_entityobject", "soehrr_filltask"));
            row.set("permitem", ref("perm_permitem", item));
        }
        save(role);
    }

    @Test
    void operatePermissionIsCheckedForTheCurrentUsersRoles() {
        assertEquals(Pair.of(true, "view"), repository.checkOperatePermission("soehrr_filltask", "VIEW01", "soehrr"));
        // The second value is the item's name, returned whether the check passes or fails; an
        // unknown or empty item passes with an empty name.
        assertEquals(Pair.of(false, "edit"), repository.checkOperatePermission("soehrr_filltask", "EDIT02", "soehrr"));
        assertEquals(Pair.of(true, ""), repository.checkOperatePermission("soehrr_filltask", "NOSUCH", "soehrr"));
        assertEquals(Pair.of(true, ""), repository.checkOperatePermission("soehrr_filltask", "", "soehrr"));
    }

    @Test
    void aRoleCountsOnlyWhenItHoldsEveryItem() {
        // R1 holds both items and R2 only VIEW01, so asking for both leaves R1, and asking for
        // VIEW01 alone keeps both; the rows are bound to soehrr_filltask, so no role qualifies for
        // soehrr_collecttask.
        assertEquals(Collections.singleton("R1"), repository.hasRolePermByMetaAndItem("soehrr_filltask",
                Arrays.asList("VIEW01", "EDIT02"), Arrays.asList("R1", "R2")));
        assertEquals(2, repository.hasRolePermByMetaAndItem("soehrr_filltask",
                Collections.singletonList("VIEW01"), Arrays.asList("R1", "R2")).size());
        assertEquals(0, repository.hasRolePermByMetaAndItem("soehrr_collecttask",
                Collections.singletonList("VIEW01"), Arrays.asList("R1", "R2")).size());
    }

    @Test
    void theLeftTreeKeepsTheGroupsOfTheQueriedRoles() {
        for (String[] role : new String[][]{{"R1", "G1"}, {"R2", "G2"}, {"R3", "G3"}}) {
            save("perm_role", "id", role[0], "group", ref("perm_rolegroup", role[1]));
        }
        // The filter keeps the groups of the roles that match the given filter: R1 and R2 give G1
        // and G2, while R3's group G3 fails.
        QFilter groups = repository.filterLeftTreeGroup(new QFilter("id", "in", Arrays.asList("R1", "R2")));
        assertEquals("true true false", groups.test(ref("perm_rolegroup", "G1")) + " "
                + groups.test(ref("perm_rolegroup", "G2")) + " " + groups.test(ref("perm_rolegroup", "G3")));
    }

    private static DynamicObject task(String entity, String unitField, long unit, long org) {
        // unitField differs by entity, disunit for collect tasks and exeunit for fill tasks; both
        // unit and org refer to haos_adminorghr rows by id.
        return save(entity, unitField, ref("haos_adminorghr", unit), "org", ref("haos_adminorghr", org));
    }

    @Test
    void aTaskMayBeHandledWhenTheUsersOrgsHoldBothItsUnitAndItsOrg() {
        // This second user-role row gives user 77 org 11; the collect check takes a task id, while
        // the fill check takes the saved object.
        DynamicObject userRole = save("perm_userrole", "user", 77L, "org", 11L);
        BaseView view = Seed.view("soehrr_collecttask", new DynamicObject("soehrr_collecttask"));
        view.getFormShowParameter().setCheckRightAppId("soehrr");
        CollectTaskService collectTasks = CollectTaskService.ins();

        assertTrue(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 11L, 11L).getLong("id"), view));
        // Unit 11 with org 12, or unit 12 with org 11, is refused: both the unit and the org must
        // be among the user's orgs.
        assertFalse(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 11L, 12L).getLong("id"), view));
        assertFalse(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 12L, 11L).getLong("id"), view));
        assertTrue(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 11L, 11L), view));
        assertFalse(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 12L, 11L), view));
        assertFalse(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 11L, 12L), view));
        // a role over all orgs lets every task through
        userRole.set("allorg", true);
        save(userRole);
        // Unit 12 and org 12, both outside org 11, now pass for collect and fill tasks alike.
        assertTrue(collectTasks.checkPerm(task("soehrr_collecttask", "disunit", 12L, 12L).getLong("id"), view));
        assertTrue(FillTaskService.ins().checkPerm(task("soehrr_filltask", "exeunit", 12L, 12L), view));
    }
}
