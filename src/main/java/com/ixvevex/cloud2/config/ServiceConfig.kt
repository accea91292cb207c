package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider

/** What every provider's config holds: the provider, the login, the server and the organiser. */
abstract class ServiceConfig {
    abstract val serviceProvider: ServiceProvider
    abstract val username: String
    abstract val password: String
    abstract val serverUrl: String?
    abstract val organiserEnabled: Boolean
    abstract val organiserFormat: String?

    abstract fun validate(): Boolean

    abstract fun toJson(): String
}
