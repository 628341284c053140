/* Stand-in for the platform's transaction handle: markRollback puts the store back as it was when the outermost transaction began. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean outermost;

    TXHandle(boolean outermost) {
        this.outermost = outermost;
    }

    public void markRollback() {
        TX.rollback();
    }

    public void close() {
        TX.end(outermost);
    }
}
