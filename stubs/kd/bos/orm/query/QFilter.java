package kd.bos.orm.query;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/** Platform stand-in: a condition "=" or "in" on a property, values compared as strings. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Tests a row whose property values, dotted paths included, the resolver gives. */
    public boolean test(Function<String, Object> resolver) {
        String actual = String.valueOf(resolver.apply(property));
        Collection<?> values = "in".equals(cp) ? (Collection<?>) value : List.of(String.valueOf(value));
        return values.stream().anyMatch(v -> String.valueOf(v).equals(actual));
    }
}
