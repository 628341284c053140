/* Data locks of other users on the given records of an entity (LockApplicationService.checkHasMutex). */
package kd.sihc.soehrr.business.domain.lock;

import static kd.sihc.soehrr.business.Seed.ref;
import static kd.sihc.soehrr.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

class LockApplicationServiceTest {

    @BeforeEach
    void clear() {
        MemoryStore.clear();
        // Makes 77 the current user, so locks held by user 77 are the caller's own.
        RequestContext.get().setCurrUserId(77L);
    }

    /**
     * Saves one bos_datalock row; the object id is stored as a string and the user as a bos_user
     * reference.
     */
    private static void lock(String entity, long objectId, long userId, String client) {
        save("bos_datalock", "entitykey", entity, "objectid", String.valueOf(objectId), "user", ref("bos_user", userId), "client", client);
    }

    @Test
    void onlyOtherUsersLocksOnTheseRecordsCount() {
        // Only this lock should match: another user holds it, on a requested record of the
        // requested entity.
        lock("soehrr_filltask", 11L, 88L, "web-88");
        // Record 12 is locked by the current user, record 13 is not requested, and record 11 of
        // soehrr_collecttask belongs to another entity.
        lock("soehrr_filltask", 12L, 77L, "web-77");
        lock("soehrr_filltask", 13L, 88L, "web-88b");
        lock("soehrr_collecttask", 11L, 88L, "web-other");

        DynamicObject[] mutex = LockApplicationService.checkHasMutex("soehrr_filltask", Arrays.asList(11L, 12L));

        assertEquals(1, mutex.length);
        assertEquals("web-88", mutex[0].getString("client"));
        assertEquals(88L, mutex[0].getLong("user.id"));
        // Record 12 carries only the caller's own lock and record 14 has none, so nothing is
        // returned.
        assertEquals(0, LockApplicationService.checkHasMutex("soehrr_filltask", Arrays.asList(12L, 14L)).length);
    }
}
