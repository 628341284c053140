/* Stand-in for the platform's transaction entry: the outermost required() starts recording this thread's changes to the store, which a rollback puts back. */
package kd.bos.db.tx;

import kd.bos.orm.store.MemoryStore;

public class TX {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public static TXHandle required() {
        return required("");
    }

    public static TXHandle required(String name) {
        boolean outermost = DEPTH.get() == 0;
        if (outermost) {
            MemoryStore.beginJournal();
        }
        DEPTH.set(DEPTH.get() + 1);
        return new TXHandle(outermost);
    }

    static void rollback() {
        MemoryStore.rollbackJournal();
    }

    static void end(boolean outermost) {
        DEPTH.set(Math.max(0, DEPTH.get() - 1));
        if (outermost) {
            MemoryStore.endJournal();
        }
    }
}
