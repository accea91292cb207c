/*
 * Converts SFTPConfig to and from JSON for Moshi, field by field. fromJson matches each name
 * against a fixed option list, rejects nulls for non-null fields, and records in a bitmask which
 * of the ten constructor parameters it has seen. toJson writes all ten fields in a fixed order.
 * When every field is present the object is built directly; otherwise the Kotlin default-argument
 * constructor is looked up by reflection once, cached, and given the mask so that missing fields
 * take their declared defaults. The per-type adapters are built once and shared by all fields of
 * that type.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SFTPConfigJsonAdapter(moshi: Moshi) : JsonAdapter<SFTPConfig>() {
    /**
     * The order of these names fixes the index that selectName returns, and so the bit each field
     * clears in mask0. Reordering them means changing the when branches and the bit values
     * together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username",
            "password", "serverUrl", "organiserEnabled", "organiserFormat", "remotePath", "serverPort",
            "privateKey", "publicKey")

    private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
            moshi.adapter(ServiceProvider::class.java, emptySet(), "serviceProvider")

    /**
     * One String adapter serves every non-null string field, and the name passed here only labels
     * Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "username")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "organiserEnabled")

    /**
     * Separate nullable adapter, so an explicit JSON null for organiserFormat is accepted and
     * stored as null rather than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "organiserFormat")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "serverPort")

    /**
     * Caches the default-argument constructor, which is looked up the first time a partial object
     * is read. Two threads racing may each look it up, but both store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<SFTPConfig>? = null

    override fun fromJson(reader: JsonReader): SFTPConfig {
        // Starts with all bits set, and each field read clears its own bit, from serviceProvider
        // at bit 0 to publicKey at bit 9. A bit still set later tells the constructor to use that
        // parameter's default.
        var mask0 = -1
        var serviceProvider: ServiceProvider? = null
        var username: String? = null
        var password: String? = null
        var serverUrl: String? = null
        // The primitive slots start as false and 0 instead of null because reflection cannot pass
        // null to a boolean or int parameter. While their bit stays set, the constructor ignores
        // these values.
        var organiserEnabled: Boolean? = false
        var organiserFormat: String? = null
        var remotePath: String? = null
        var serverPort: Int? = 0
        var privateKey: String? = null
        var publicKey: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    serviceProvider = serviceProviderAdapter.fromJson(reader)
                    // A JSON null for a non-null field fails at once with a JsonDataException
                    // naming the field and the reader path, before it can reach the constructor.
                    if (serviceProvider == null) {
                        throw Util.unexpectedNull("serviceProvider", "serviceProvider", reader)
                    }
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    username = stringAdapter.fromJson(reader)
                    if (username == null) {
                        throw Util.unexpectedNull("username", "username", reader)
                    }
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    password = stringAdapter.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    serverUrl = stringAdapter.fromJson(reader)
                    if (serverUrl == null) {
                        throw Util.unexpectedNull("serverUrl", "serverUrl", reader)
                    }
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    organiserEnabled = booleanAdapter.fromJson(reader)
                    if (organiserEnabled == null) {
                        throw Util.unexpectedNull("organiserEnabled", "organiserEnabled", reader)
                    }
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    organiserFormat = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    remotePath = stringAdapter.fromJson(reader)
                    if (remotePath == null) {
                        throw Util.unexpectedNull("remotePath", "remotePath", reader)
                    }
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    serverPort = intAdapter.fromJson(reader)
                    if (serverPort == null) {
                        throw Util.unexpectedNull("serverPort", "serverPort", reader)
                    }
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    privateKey = stringAdapter.fromJson(reader)
                    if (privateKey == null) {
                        throw Util.unexpectedNull("privateKey", "privateKey", reader)
                    }
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    publicKey = stringAdapter.fromJson(reader)
                    if (publicKey == null) {
                        throw Util.unexpectedNull("publicKey", "publicKey", reader)
                    }
                    mask0 = mask0 and 512.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffc00 is -1 with the low ten bits cleared, meaning all ten fields were read, so
        // every local is non-null and the plain constructor applies.
        if (mask0 == 0xfffffc00.toInt()) {
            // All parameters present, skip constructor
            return SFTPConfig(
                    serviceProvider = serviceProvider!!,
                    username = username!!,
                    password = password!!,
                    serverUrl = serverUrl!!,
                    organiserEnabled = organiserEnabled!!,
                    organiserFormat = organiserFormat,
                    remotePath = remotePath!!,
                    serverPort = serverPort!!,
                    privateKey =  privateKey!!,
                    publicKey =  publicKey!!
            )
        } else {
            // Reflectively invoke constructor, handling default parameters
            val localConstructor: Constructor<SFTPConfig> = this.constructorRef ?:
            SFTPConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java, String::class.java,
                    String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The looked-up signature is the ten field types plus an int mask and the marker,
            // matching these arguments. For example, JSON with only username, password and
            // serverUrl leaves mask0 at 0xfffffff1 (bits 1 to 3 cleared). The constructor then
            // sets serviceProvider to SFTP, serverPort to 22 and the other strings to their
            // defaults, and ignores the nulls and zero passed for them.
            return localConstructor.newInstance(
                    serviceProvider,
                    username,
                    password,
                    serverUrl,
                    organiserEnabled,
                    organiserFormat,
                    remotePath,
                    serverPort,
                    privateKey,
                    publicKey,
                    mask0,  // Mask 0
                    null // DefaultConstructorMarker
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SFTPConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All ten names are written in the same order as options, with password and privateKey in
        // plain text. Output read back by fromJson therefore takes the all-fields path.
        writer.beginObject()
        writer.name("serviceProvider")
        serviceProviderAdapter.toJson(writer, value_.serviceProvider)

        writer.name("username")
        stringAdapter.toJson(writer, value_.username)

        writer.name("password")
        stringAdapter.toJson(writer, value_.password)

        writer.name("serverUrl")
        stringAdapter.toJson(writer, value_.serverUrl)

        writer.name("organiserEnabled")
        booleanAdapter.toJson(writer, value_.organiserEnabled)

        writer.name("organiserFormat")
        nullableStringAdapter.toJson(writer, value_.organiserFormat)

        writer.name("remotePath")
        stringAdapter.toJson(writer, value_.remotePath)

        writer.name("serverPort")
        intAdapter.toJson(writer, value_.serverPort)

        writer.name("privateKey")
        stringAdapter.toJson(writer, value_.privateKey)
        writer.name("publicKey")
        stringAdapter.toJson(writer, value_.publicKey)

        writer.endObject()
    }

    /**
     * Returns a fixed label naming the target type rather than any field values.
     */
    override fun toString(): String {
        return buildString(capacity = 32) {
            append("GeneratedJsonAdapter(").append("SFTPConfig").append(')')
        }
    }
}
