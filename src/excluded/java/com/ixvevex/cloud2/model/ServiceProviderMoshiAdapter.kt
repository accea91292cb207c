/*
 * Maps ServiceProvider to its integer value and back; non-numeric or unknown input throws when
 * read.
 */
package com.ixvevex.cloud2.model

import unnamed.kk1
import unnamed.ob5

class ServiceProviderMoshiAdapter {
    @kk1
    fun fromJson(serviceProvider: String): ServiceProvider = ServiceProvider.fromValue(serviceProvider.toInt())

    @ob5
    fun toJson(serviceProvider: ServiceProvider): Int = serviceProvider.value
}
