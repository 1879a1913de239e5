package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Platform stand-in: a user holds a permission item of an entity when a perm_userperm row says so. */
public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return QueryServiceHelper.exists("perm_userperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)});
    }
}
