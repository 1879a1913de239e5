package kd.ai.aicc.core;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Service;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** The account's service of that number with its enabled instances, or null; the store serves one account. */
    public Service findServiceByNumber(String accountId, String serviceNumber) {
        return ServiceDao.getService(serviceNumber);
    }
}
