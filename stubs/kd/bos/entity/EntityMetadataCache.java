package kd.bos.entity;

/** Platform stand-in: entity types by name. */
public class EntityMetadataCache {
    public static BasedataEntityType getDataEntityType(String entityName) {
        return new BasedataEntityType(entityName);
    }
}
