package com.obverix.api;

/**
 * Third-party hook, called with a {@link SkeApi} to register detectors.
 */
public interface SkeEntrypoint {
    /**
     * Receives the API instance; every detector is registered through its registerDetector
     * overloads.
     */
    void registerDetectors(SkeApi api);
}
