package org.acra.config;

import android.content.Context;


/**
 * Supplies the notification plugin's config builder. Whether it is enabled is left to
 * the plugin default.
 */
public class NotificationConfigurationBuilderFactory implements ConfigurationBuilderFactory {

    @Override
    public ConfigurationBuilder create(Context context) {
        return new NotificationConfigurationBuilder()::build;
    }

    @Override
    public boolean enabled(CoreConfiguration config) {
        return ConfigurationBuilderFactory.super.enabled(config);
    }
}
