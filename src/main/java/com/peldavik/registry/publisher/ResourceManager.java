package com.peldavik.registry.publisher;

/**
 * Told when quota usage crossed a limit, so the enforced state it publishes is brought up to date
 * before the out-of-quota notifications go out.
 */
public interface ResourceManager {

    /**
     * QuotaService implements this by resending the out-of-quota entities to its streams.
     */
    void refresh();
}
