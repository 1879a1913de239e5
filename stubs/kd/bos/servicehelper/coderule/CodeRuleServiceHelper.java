package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Platform stand-in: code-rule numbers, a sequence per entity that skips numbers in use. */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    /**
     * Row and orgId are ignored; the platform numbers by the entity's configured code rule.
     */
    public static String getNumber(String entity, DynamicObject row, String orgId) {
        AtomicLong sequence = SEQUENCES.computeIfAbsent(entity, name -> new AtomicLong());
        String number;
        do {
            number = String.format("%06d", sequence.incrementAndGet());
        } while (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "=", number)}));
        return number;
    }
}
