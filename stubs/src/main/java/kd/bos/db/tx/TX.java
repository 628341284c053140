/* Stand-in for the platform's transaction entry: the outermost required() takes a snapshot of the store to roll back to. */
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

public class TX {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Map<String, LinkedHashMap<Object, DynamicObject>>> SNAPSHOT = new ThreadLocal<>();

    public static TXHandle required() {
        return required("");
    }

    public static TXHandle required(String name) {
        boolean outermost = DEPTH.get() == 0;
        if (outermost) {
            SNAPSHOT.set(MemoryStore.snapshot());
        }
        DEPTH.set(DEPTH.get() + 1);
        return new TXHandle(outermost);
    }

    static void rollback() {
        if (SNAPSHOT.get() != null) {
            MemoryStore.restore(SNAPSHOT.get());
            SNAPSHOT.set(MemoryStore.snapshot());
        }
    }

    static void end(boolean outermost) {
        DEPTH.set(Math.max(0, DEPTH.get() - 1));
        if (outermost) {
            SNAPSHOT.remove();
        }
    }
}
