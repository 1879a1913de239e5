package kd.bos.db.tx;

/** Platform stand-in: a transaction handle; the in-memory store keeps what was saved. */
public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
