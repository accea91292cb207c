/*
 * Converts BoxConfig objects to and from JSON objects with seven keys, using Moshi adapters for
 * ServiceProvider, String, Boolean and nullable String. fromJson reads the keys in any order,
 * keeps the last value of each and records which keys were present in a bitmask. A complete object
 * goes straight to the primary constructor. A partial object goes to a cached reflective
 * constructor that fills the absent fields from BoxConfig's defaults. toJson always writes all
 * seven keys.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BoxConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BoxConfig>() {
    /**
     * A name's position in this list is both the selectName index and its mask bit, from
     * serviceProvider at bit 0 (1) to remotePath at bit 6 (64).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username",
        "password", "serverUrl", "organiserEnabled", "organiserFormat", "remotePath")

    private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
            moshi.adapter(ServiceProvider::class.java, emptySet(), "serviceProvider")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "username")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "organiserEnabled")

    /**
     * organiserFormat is the only nullable property, so its reads skip the null check that the
     * other fields have.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "organiserFormat")

    @Volatile
    private var constructorRef: Constructor<BoxConfig>? = null

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("BoxConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): BoxConfig {
        var serviceProvider: ServiceProvider? = null
        var username: String? = null
        var password: String? = null
        var serverUrl: String? = null
        // Starting at false keeps a non-null Boolean for the primitive constructor slot when the
        // key is absent; the constructor then uses the default because that bit stays set.
        var organiserEnabled: Boolean? = false
        var organiserFormat: String? = null
        var remotePath: String? = null
        // All bits start set, and reading key i clears bit 1 shl i, so any bit still set marks a
        // key the JSON lacked.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
               when(reader.selectName(options)) {
                  -1 -> {
                    reader.skipName()
                    reader.skipValue()
                  }
                  // serviceProvider
                  0 -> {
                    serviceProvider = serviceProviderAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("serviceProvider", "serviceProvider", reader)
                    mask = mask and (1.inv())
                  }
                  1 -> {
                    username = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("username", "username", reader)
                    mask = mask and (2.inv())
                  }
                  2 -> {
                    password = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("password", "password", reader)
                    mask = mask and (4.inv())
                  }
                  3 -> {
                    serverUrl = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("serverUrl", "serverUrl", reader)
                    mask = mask and (8.inv())
                  }
                  4 -> {
                    organiserEnabled = booleanAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("organiserEnabled", "organiserEnabled", reader)
                    mask = mask and (16.inv())
                  }
                  5 -> {
                    // An explicit JSON null is stored and still clears the bit, so it overrides
                    // the declared default of an empty string.
                    organiserFormat = nullableStringAdapter.fromJson(reader)
                    mask = mask and (32.inv())
                  }
                  6 -> {
                    remotePath = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("remotePath", "remotePath", reader)
                    mask = mask and (64.inv())
                  }
               }
        }
        reader.endObject()
        // 0xffffff80 is -1 with the low seven bits cleared, which means every key was read.
        // Example: {"username":"u"} leaves 0xfffffffd, so the reflective path runs and the other
        // six fields take their defaults, such as organiserEnabled false and remotePath empty.
        if (mask == 0xffffff80.toInt()) {
            return BoxConfig(
                serviceProvider = serviceProvider!!,
                username = username!!,
                password = password!!,
                serverUrl = serverUrl!!,
                organiserEnabled = organiserEnabled!!,
                organiserFormat = organiserFormat,
                remotePath = remotePath!!
            )
        } else {
            // The signature is the seven property types followed by an int mask and a
            // DefaultConstructorMarker, for which null is passed; each parameter whose mask bit is
            // set takes its default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
            BoxConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java,
                    String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                    String::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            return localConstructor.newInstance(serviceProvider, username, password, serverUrl,
                    organiserEnabled, organiserFormat, remotePath, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: BoxConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All seven keys are written every time, so reading this output back always takes the
        // direct-constructor branch.
        writer.beginObject()
        writer.name("serviceProvider")
        serviceProviderAdapter.toJson(writer, value.serviceProvider)
        writer.name("username")
        stringAdapter.toJson(writer, value.username)
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        writer.name("serverUrl")
        stringAdapter.toJson(writer, value.serverUrl)
        writer.name("organiserEnabled")
        booleanAdapter.toJson(writer, value.organiserEnabled)
        writer.name("organiserFormat")
        // A null organiserFormat goes through the nullable adapter, and the writer's
        // serializeNulls setting decides whether a JSON null is written or the key is dropped.
        nullableStringAdapter.toJson(writer, value.organiserFormat)
        writer.name("remotePath")
        stringAdapter.toJson(writer, value.remotePath)
        writer.endObject()
    }
}
