package kd.bos.dataentity.resource;

/** Platform stand-in: answers the default text of a resource. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
