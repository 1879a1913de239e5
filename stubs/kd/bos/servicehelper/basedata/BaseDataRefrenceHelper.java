package kd.bos.servicehelper.basedata;

import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.Store;

/** Platform stand-in: whether other rows refer to a base data row. */
public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(BasedataEntityType type, Object pk) {
        return Store.isReferenced(type.getName(), pk);
    }
}
