/*
 * Maps ServiceProvider to its integer value and back; non-numeric or unknown input throws when
 * read.
 */
package com.ixvevex.cloud2.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ServiceProviderMoshiAdapter {
    @FromJson
    fun fromJson(serviceProvider: String): ServiceProvider = ServiceProvider.fromValue(serviceProvider.toInt())

    @ToJson
    fun toJson(serviceProvider: ServiceProvider): Int = serviceProvider.value
}
