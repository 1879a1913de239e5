/*
 * Builds the platform error codes the centre reports; each call returns a new ErrorCode whose code
 * is a fixed aicc key and whose message carries the given name, number or text.
 */
package kd.ai.aicc.core;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the AI capability centre.
 */
public class Constant {
    public static ErrorCode nullError(String name) {
        return new ErrorCode("aicc.nullError", name + " can not be empty");
    }

    public static ErrorCode serviceDataError(String serviceNumber) {
        return new ErrorCode("aicc.serviceDataError", "service " + serviceNumber + " does not exist");
    }

    public static ErrorCode serviceNoInstanceDataError(String serviceNumber) {
        return new ErrorCode("aicc.serviceNoInstanceDataError", "service " + serviceNumber + " has no enabled instance");
    }

    public static ErrorCode internalError(String message) {
        return new ErrorCode("aicc.internalError", message);
    }

    /**
     * The gateway test expects this code once aicc.deploy.method is cleared.
     */
    public static ErrorCode getONLY_SUPPORT_CLOUD_SERVER_ERROR() {
        return new ErrorCode("aicc.onlySupportCloudServer", "only a public cloud server or a private cloud may call models");
    }
}
