package com.peldavik.common.configuration;

/**
 * A component that takes its settings from a configuration the registry publishes: initialized
 * once with the current configuration, then updated on each change.
 */
public interface ConfigurableComponent<T> {
    /**
     * Decides whether the next configuration goes to initialize or to updateFromConfiguration.
     */
    boolean isInitialized();

    void initialize(T configuration);

    void updateFromConfiguration(T configuration);
}
