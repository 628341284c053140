package kd.sihc.soehrr.business.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
}
