package kd.ai.aicc.core;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class Utils {
    public static String getTenantID() {
        return RequestContext.get().getTenantId();
    }

    /** The setting aicc.prodinstcode. */
    public static String getProdInstCode() {
        return System.getProperty("aicc.prodinstcode");
    }

    /** The deployment the licence grants this product instance, or null when the licence refuses. */
    public static DeployMethod checkLicenseType() {
        String method = LicenseServiceHelper.getLicensedDeployMethod(getProdInstCode());
        return method == null ? null : DeployMethod.valueOf(method);
    }
}
