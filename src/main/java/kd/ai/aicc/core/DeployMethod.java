package kd.ai.aicc.core;

/**
 * How the AI capability centre is deployed.
 */
public enum DeployMethod {
    PUBLIC_CLOUND_SERVER, PUBLIC_CLOUND_CLIENT, PRIVATE_CLOUND;

    /** The setting aicc.deploy.method, a constant's name; null when unset. */
    public static DeployMethod getDeployMethod() {
        String method = System.getProperty("aicc.deploy.method");
        return method == null ? null : valueOf(method);
    }
}
