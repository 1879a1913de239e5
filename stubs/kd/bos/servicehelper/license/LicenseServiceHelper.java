package kd.bos.servicehelper.license;

/** Platform stand-in for the licence service: no licence can be had here, so every check is refused. */
public class LicenseServiceHelper {
    /** Answers the deployment a product instance is licensed for, or null when refused. */
    public static String getLicensedDeployMethod(String prodInstCode) {
        return null;
    }
}
