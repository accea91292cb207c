package org.acra.config;

import android.content.Context;

import unnamed.ConfigBuilder;
import unnamed.CoreConfig;
import unnamed.NotificationConfigBuilder;
import unnamed.PluginDefaults;

/**
 * Supplies the notification plugin's config builder. Whether it is enabled is left to
 * PluginDefaults.
 */
public class NotificationConfigurationBuilderFactory implements ConfigurationBuilderFactory {

    @Override
    public ConfigBuilder create(Context context) {
        return new NotificationConfigBuilder(context);
    }

    @Override
    public boolean enabled(CoreConfig config) {
        return PluginDefaults.enabled(this, config);
    }
}
