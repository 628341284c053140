/* Stand-in for the platform's transaction handle: markRollback puts back what the transaction changed in the store. */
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
