package kd.bos.entity;

import java.util.Collection;

/** Platform stand-in: the type of a base data entity, known by its name. */
public class BasedataEntityType {
    private final String name;

    public BasedataEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public BasedataEntityType getSubEntityType(Collection<String> properties) {
        return this;
    }
}
