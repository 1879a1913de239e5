/*
 * Declares the synchronous and asynchronous model calls; getInstance builds a new LocalClient on
 * every call, so callers share no client object.
 */
package kd.ai.aicc.core;

import kd.ai.aicc.core.client.LocalClient;

/**
 * Calls model services.
 */
public interface IClient {
    TaskResult syncService(RequestParameter parameter);

    TaskResult asyncService(RequestParameter parameter);

    static IClient getInstance() {
        return new LocalClient();
    }
}
