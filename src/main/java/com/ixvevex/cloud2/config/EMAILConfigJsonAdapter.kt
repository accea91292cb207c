/*
 * Converts EMAILConfig to and from JSON with Moshi, using one key for each of its 13 properties.
 * fromJson accepts the keys in any order, matches each one to an index through options, and
 * records every property it reads by clearing a bit in a mask. If all 13 were read, it calls the
 * constructor directly. Otherwise it calls, by reflection, the constructor that applies the class
 * defaults for absent keys. toJson always writes all 13 keys in declaration order, using property
 * adapters that are obtained once from the Moshi passed in.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.client.email.smtp.CustomSMTP
import com.ixvevex.cloud2.client.email.smtp.SMTPConfig
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EMAILConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EMAILConfig>() {
    /**
     * The position of each name is the index that selectName returns, and it must match the when
     * branches and the mask bit, where index n clears bit 2^n; reordering this list means changing
     * both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username", "password", "serverUrl",
        "organiserEnabled", "organiserFormat", "smtpConfigId", "from", "to", "oAuthToken", "subject",
        "message", "customSmtpConfig")

    private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
        moshi.adapter(ServiceProvider::class.java, emptySet(), "serviceProvider")

    /**
     * One adapter serves every non-null String property; the last argument only names the field in
     * error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "username")

    /**
     * Same String type as stringAdapter, but declared nullable so a JSON null is passed through
     * instead of rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "serverUrl")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(),
        "organiserEnabled")

    private val smtpConfigIdAdapter: JsonAdapter<SMTPConfig.ID> = moshi.adapter(SMTPConfig.ID::class.java,
        emptySet(), "smtpConfigId")

    private val customSmtpConfigAdapter: JsonAdapter<CustomSMTP?> = moshi.adapter(CustomSMTP::class.java,
        emptySet(), "customSmtpConfig")

    @Volatile
    private var constructorRef: Constructor<EMAILConfig>? = null

    override fun fromJson(reader: JsonReader): EMAILConfig {
        var serviceProvider: ServiceProvider? = null
        var username: String? = null
        var password: String? = null
        var serverUrl: String? = null
        var organiserEnabled: Boolean? = false
        var organiserFormat: String? = null
        var smtpConfigId: SMTPConfig.ID? = null
        var from: String? = null
        var to: String? = null
        var oAuthToken: String? = null
        var subject: String? = null
        var message: String? = null
        var customSmtpConfig: CustomSMTP? = null
        // Each cleared bit marks a property that was read from the JSON
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the index of a known key in options, or -1 for a name not in the
            // list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in
                    // stored JSON do not cause errors.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    serviceProvider = serviceProviderAdapter.fromJson(reader)
                    if (serviceProvider == null) {
                        // An explicit JSON null for a non-null property fails at once, naming the
                        // property and the reader's path, instead of falling back to the default.
                        throw Util.unexpectedNull("serviceProvider", "serviceProvider", reader)
                    }
                    mask = mask and 1.inv()
                }
                1 -> {
                    username = stringAdapter.fromJson(reader)
                    if (username == null) {
                        throw Util.unexpectedNull("username", "username", reader)
                    }
                    mask = mask and 2.inv()
                }
                2 -> {
                    password = stringAdapter.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                    mask = mask and 4.inv()
                }
                3 -> {
                    // A nullable property still clears its bit when the value is null, so
                    // {"serverUrl": null} gives null rather than the default "".
                    serverUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    organiserEnabled = booleanAdapter.fromJson(reader)
                    if (organiserEnabled == null) {
                        throw Util.unexpectedNull("organiserEnabled", "organiserEnabled", reader)
                    }
                    mask = mask and 16.inv()
                }
                5 -> {
                    organiserFormat = nullableStringAdapter.fromJson(reader)
                    mask = mask and 32.inv()
                }
                6 -> {
                    smtpConfigId = smtpConfigIdAdapter.fromJson(reader)
                    if (smtpConfigId == null) {
                        throw Util.unexpectedNull("smtpConfigId", "smtpConfigId", reader)
                    }
                    mask = mask and 64.inv()
                }
                7 -> {
                    from = stringAdapter.fromJson(reader)
                    if (from == null) {
                        throw Util.unexpectedNull("from", "from", reader)
                    }
                    mask = mask and 128.inv()
                }
                8 -> {
                    to = stringAdapter.fromJson(reader)
                    if (to == null) {
                        throw Util.unexpectedNull("to", "to", reader)
                    }
                    mask = mask and 256.inv()
                }
                9 -> {
                    oAuthToken = nullableStringAdapter.fromJson(reader)
                    mask = mask and 512.inv()
                }
                10 -> {
                    subject = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1024.inv()
                }
                11 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2048.inv()
                }
                12 -> {
                    customSmtpConfig = customSmtpConfigAdapter.fromJson(reader)
                    mask = mask and 4096.inv()
                }
            }
        }
        // Checks that the object closes correctly before any instance is built.
        reader.endObject()
        // All 13 properties present: no defaults needed
        if (mask == -8192) {
            // The !! calls cannot fail here: the mask proves every key was read, and each non-null
            // branch has already thrown on null. -8192 is -1 with its low 13 bits cleared.
            return EMAILConfig(
                serviceProvider = serviceProvider!!,
                username = username!!,
                password = password!!,
                serverUrl = serverUrl,
                organiserEnabled = organiserEnabled!!,
                organiserFormat = organiserFormat,
                smtpConfigId = smtpConfigId!!,
                from = from!!,
                to = to!!,
                oAuthToken = oAuthToken,
                subject = subject,
                message = message,
                customSmtpConfig = customSmtpConfig
            )
        }
        // The lookup may run more than once if threads race, but every run finds the same
        // constructor.
        var constructor: Constructor<EMAILConfig>? = this.constructorRef
        if (constructor == null) {
            // The parameter list is the 13 property types, then an Int mask, then Kotlin's marker
            // type; through this overload, Kotlin uses the default value for each parameter whose
            // bit is still set.
            constructor =
                EMAILConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Boolean::class.javaPrimitiveType, String::class.java, SMTPConfig.ID::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, CustomSMTP::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructor
        }
        // For example, JSON holding only username and password gives mask = -1 and 2.inv() and
        // 4.inv() = -7, so the other eleven parameters take defaults such as DUMMY_FOR_UI, and the
        // nulls passed for them are ignored.
        val result: EMAILConfig = constructor.newInstance(
            serviceProvider,
            username,
            password,
            serverUrl,
            organiserEnabled,
            organiserFormat,
            smtpConfigId,
            from,
            to,
            oAuthToken,
            subject,
            message,
            customSmtpConfig,
            mask,
            null
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value_: EMAILConfig?) {
        if (value_ == null) {
            // The adapter itself rejects null, so a nullable value must be written through
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in declaration order, whatever order they had in the JSON that was
        // read.
        writer.name("serviceProvider")
        serviceProviderAdapter.toJson(writer, value_.serviceProvider)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("serverUrl")
        nullableStringAdapter.toJson(writer, value_.serverUrl)
        writer.name("organiserEnabled")
        booleanAdapter.toJson(writer, value_.organiserEnabled)
        writer.name("organiserFormat")
        nullableStringAdapter.toJson(writer, value_.organiserFormat)
        writer.name("smtpConfigId")
        smtpConfigIdAdapter.toJson(writer, value_.smtpConfigId)
        writer.name("from")
        stringAdapter.toJson(writer, value_.from)
        writer.name("to")
        stringAdapter.toJson(writer, value_.to)
        writer.name("oAuthToken")
        nullableStringAdapter.toJson(writer, value_.oAuthToken)
        writer.name("subject")
        nullableStringAdapter.toJson(writer, value_.subject)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("customSmtpConfig")
        customSmtpConfigAdapter.toJson(writer, value_.customSmtpConfig)
        writer.endObject()
    }

    /**
     * The capacity 33 is exactly the length of the returned text: 21 + 11 + 1 characters.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("EMAILConfig").append(')')
    }
}
