package kd.bos.db.tx;

/** Platform stand-in: transactions; the in-memory store has none to open. */
public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
