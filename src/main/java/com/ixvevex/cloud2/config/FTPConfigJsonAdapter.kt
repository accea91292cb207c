/*
 * Converts FTPConfig to and from JSON field by field. fromJson reads each known name into a local and
 * clears that field's bit in mask0. If all thirteen fields were present, it calls the primary
 * constructor; otherwise it calls the defaults constructor through reflection, so the missing
 * fields take FTPConfig's defaults. toJson writes all thirteen fields in the fixed order of options.
 * The per-type adapters and the cached constructor are built once per adapter instance and shared
 * by every call.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.client.ftp.connector.SSLProtocol
import com.ixvevex.cloud2.model.ServiceProvider

import java.lang.reflect.Constructor

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.internal.Util
import com.squareup.moshi.Moshi

// JSON adapter generated for FTPConfig from @JsonClass
class FTPConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FTPConfig>() {
    /**
     * The order here defines the indices matched by the when in a: position 0 is serviceProvider
     * and 12 is publicKey, and index i clears bit 1 shl i.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "serviceProvider", "username", "password", "serverUrl", "organiserEnabled",
        "organiserFormat", "remotePath", "serverPort", "useSSL", "isImplicit",
        "secureSocketProtocol", "privateKey", "publicKey"
    )

    private val serviceProviderAdapter: JsonAdapter<ServiceProvider> = moshi.adapter(
        ServiceProvider::class.java, emptySet(), "serviceProvider"
    )
    /**
     * One non-null String adapter is shared by username, password, serverUrl, remotePath,
     * privateKey and publicKey.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "username"
    )
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType!!, emptySet(), "organiserEnabled"
    )
    /**
     * Kept apart from stringAdapter because organiserFormat is nullable, so a null read for it is
     * stored instead of raising an error.
     */
    private val organiserFormatAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "organiserFormat"
    )
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!, emptySet(), "serverPort"
    )
    private val sslProtocolAdapter: JsonAdapter<SSLProtocol> = moshi.adapter(
        SSLProtocol::class.java, emptySet(), "secureSocketProtocol"
    )

    /**
     * Filled on the first read that lacks a field. Volatile makes the cached value visible to
     * other threads, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FTPConfig>? = null

    override fun toString(): String {
        // Capacity 31 is the exact length of GeneratedJsonAdapter(FTPConfig): 21 + 9 + 1
        // characters.
        val sb = StringBuilder(31)
        sb.append("GeneratedJsonAdapter(").append("FTPConfig").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): FTPConfig {
        var serviceProvider: ServiceProvider? = null
        var username: String? = null
        var password: String? = null
        var serverUrl: String? = null
        // The booleans and the port start as false and 0 rather than null because the reflective
        // constructor takes primitives. These placeholders are passed when the field is absent,
        // and the still-set bit makes the constructor use the declared default instead.
        var organiserEnabled: Boolean? = false
        var organiserFormat: String? = null
        var remotePath: String? = null
        var serverPort: Int? = 0
        var useSSL: Boolean? = false
        var isImplicit: Boolean? = false
        var secureSocketProtocol: SSLProtocol? = null
        var privateKey: String? = null
        var publicKey: String? = null
        // Each present field clears its bit. For example, a body with only username and password
        // leaves -1 with bits 1 and 2 cleared, which is 0xfffffff9.
        var mask0 = -1 // All bits are 1 at beginning.

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An index of -1 matches no entry of options. This branch sets no field and
                    // leaves mask0 unchanged, so such names never affect the result.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A null value for any non-null field throws the exception built by Util.unexpectedNull with
                    // the field name instead of leaving the local null.
                    serviceProvider = serviceProviderAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "serviceProvider", "serviceProvider", reader
                    )
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "username", "username", reader
                    )
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "password", "password", reader
                    )
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    serverUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "serverUrl", "serverUrl", reader
                    )
                    mask0 = mask0 and 8.inv()
                }

                4 -> {
                    organiserEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "organiserEnabled", "organiserEnabled", reader
                    )
                    mask0 = mask0 and 16.inv()
                }

                5 -> {
                    // Only organiserFormat accepts null here. An explicit null still clears the 32
                    // bit, so it replaces the empty-string default.
                    organiserFormat = organiserFormatAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }

                6 -> {
                    remotePath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "remotePath", "remotePath", reader
                    )
                    mask0 = mask0 and 64.inv()
                }

                7 -> {
                    serverPort = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "serverPort", "serverPort", reader
                    )
                    mask0 = mask0 and 128.inv()
                }

                8 -> {
                    useSSL = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "useSSL", "useSSL", reader
                    )
                    mask0 = mask0 and 256.inv()
                }

                9 -> {
                    isImplicit = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "isImplicit", "isImplicit", reader
                    )
                    mask0 = mask0 and 512.inv()
                }

                10 -> {
                    secureSocketProtocol = sslProtocolAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "secureSocketProtocol", "secureSocketProtocol", reader
                    )
                    mask0 = mask0 and 1024.inv()
                }

                11 -> {
                    privateKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "privateKey", "privateKey", reader
                    )
                    mask0 = mask0 and 2048.inv()
                }

                12 -> {
                    publicKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "publicKey", "publicKey", reader
                    )
                    mask0 = mask0 and 4096.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffe000 is -1 with its low thirteen bits cleared. That value remains only when every
        // one of the thirteen fields was read, so every !! below holds.
        if (mask0 == 0xffffe000.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return FTPConfig(
                serviceProvider = serviceProvider!!,
                username = username!!,
                password = password!!,
                serverUrl = serverUrl!!,
                organiserEnabled = organiserEnabled!!,
                organiserFormat = organiserFormat,
                remotePath = remotePath!!,
                serverPort = serverPort!!,
                useSSL = useSSL!!,
                isImplicit = isImplicit!!,
                secureSocketProtocol = secureSocketProtocol!!,
                privateKey = privateKey!!,
                publicKey = publicKey!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<FTPConfig> =
                this.constructorRef
                    ?: FTPConfig::class.java.getDeclaredConstructor(
                        ServiceProvider::class.java, String::class.java,
                        String::class.java, String::class.java,
                        Boolean::class.javaPrimitiveType, String::class.java,
                        String::class.java, Int::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, SSLProtocol::class.java,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { this.constructorRef = it }
            // The arguments follow the looked-up signature: the thirteen fields, then mask0, whose
            // set bits mark the arguments to replace by defaults, then null for the final Util.DEFAULT_CONSTRUCTOR_MARKER
            // parameter. With the example mask 0xfffffff9, only username and password keep the
            // values read.
            return localConstructor.newInstance(
                serviceProvider,
                username,
                password,
                serverUrl,
                organiserEnabled,
                organiserFormat,
                remotePath,
                serverPort,
                useSSL,
                isImplicit,
                secureSocketProtocol,
                privateKey,
                publicKey,
                mask0,
                null
            )
        }
    }

    /**
     * Rejects a null value outright instead of writing anything. Each field is written through the
     * same adapter that a uses to read it.
     */
    override fun toJson(writer: JsonWriter, value: FTPConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Names are written in the same order as options and none is skipped, so reading g's
        // output back through a takes the direct constructor path.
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
        organiserFormatAdapter.toJson(writer, value.organiserFormat)
        writer.name("remotePath")
        stringAdapter.toJson(writer, value.remotePath)
        writer.name("serverPort")
        intAdapter.toJson(writer, value.serverPort)
        writer.name("useSSL")
        booleanAdapter.toJson(writer, value.useSSL)
        writer.name("isImplicit")
        booleanAdapter.toJson(writer, value.isImplicit)
        writer.name("secureSocketProtocol")
        sslProtocolAdapter.toJson(writer, value.secureSocketProtocol)
        writer.name("privateKey")
        stringAdapter.toJson(writer, value.privateKey)
        writer.name("publicKey")
        stringAdapter.toJson(writer, value.publicKey)
        writer.endObject()
    }
}
