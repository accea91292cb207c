/*
 * Converts CustomSMTP objects to and from JSON objects with six keys, using Moshi adapters for
 * String, SMTPEncryption and Boolean that are fetched once per adapter instance. fromJson reads
 * the keys in any order and keeps the last value of each. It records which keys appeared in an int
 * bitmask. When all six appear it calls the primary constructor directly; otherwise it passes the
 * values and the mask to a cached reflective constructor. toJson always writes all six keys in a
 * fixed order.
 */
package com.ixvevex.cloud2.client.email.smtp

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CustomSMTPJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CustomSMTP>() {
    /**
     * A name's position in this list is the index selectName returns and also its bit in the mask:
     * displayName is bit 0 (1) and acceptAllCerts is bit 5 (32).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("displayName", "smtpServer",
        "encryption", "useOAuth", "smtpPort", "acceptAllCerts")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "displayName")

    private val encryptionAdapter: JsonAdapter<SMTPEncryption> =
            moshi.adapter(SMTPEncryption::class.java, emptySet(), "encryption")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "useOAuth")

    /**
     * Holds the reflective constructor after its first lookup so later calls skip
     * getDeclaredConstructor; concurrent first calls may each look it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<CustomSMTP>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("CustomSMTP").append(')')
    }

    override fun fromJson(reader: JsonReader): CustomSMTP {
        var displayName: String? = null
        var smtpServer: String? = null
        var encryption: SMTPEncryption? = null
        var useOAuth: Boolean? = false
        var smtpPort: String? = null
        var acceptAllCerts: Boolean? = false
        // All bits start set, and reading a key clears its bit, so any bit still set marks a key
        // the JSON lacked.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
               // selectName returns -1 without consuming a name it does not know, so the name is
               // skipped before its value and unknown keys are ignored rather than rejected.
               when(reader.selectName(options)) {
                  -1 -> {
                    reader.skipName()
                    reader.skipValue()
                  }
                  0 -> {
                    // A JSON null for a non-null field throws a JsonDataException naming the
                    // property and reader path; a repeated key overwrites the earlier value.
                    displayName = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("displayName", "displayName", reader)
                    mask = mask and (1.inv())
                  }
                  1 -> {
                    smtpServer = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("smtpServer", "smtpServer", reader)
                    mask = mask and (2.inv())
                  }
                  2 -> {
                    encryption = encryptionAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("encryption", "encryption", reader)
                    mask = mask and (4.inv())
                  }
                  3 -> {
                    useOAuth = booleanAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("useOAuth", "useOAuth", reader)
                    mask = mask and (8.inv())
                  }
                  4 -> {
                    smtpPort = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("smtpPort", "smtpPort", reader)
                    mask = mask and (16.inv())
                  }
                  5 -> {
                    acceptAllCerts = booleanAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("acceptAllCerts", "acceptAllCerts", reader)
                    mask = mask and (32.inv())
                  }
               }
        }
        reader.endObject()
        // 0xffffffc0 is -1 with the low six bits cleared, so the !! assertions hold. Example: a
        // body with only displayName and smtpServer leaves 0xfffffffc and takes the else branch.
        if (mask == 0xffffffc0.toInt()) {
            return CustomSMTP(
                displayName = displayName!!,
                smtpServer = smtpServer!!,
                encryption = encryption!!,
                useOAuth = useOAuth!!,
                smtpPort = smtpPort!!,
                acceptAllCerts = acceptAllCerts!!
            )
        } else {
            // The signature is the six property types plus an int mask and a
            // DefaultConstructorMarker; set mask bits tell it which parameters to take from their
            // defaults.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
            CustomSMTP::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    SMTPEncryption::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                    Boolean::class.javaPrimitiveType, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            return localConstructor.newInstance(displayName, smtpServer, encryption, useOAuth, smtpPort, acceptAllCerts, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: CustomSMTP?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on each call, so reading this output back clears all six bits and
        // takes the direct-constructor branch.
        writer.beginObject()
        writer.name("displayName")
        stringAdapter.toJson(writer, value.displayName)
        writer.name("smtpServer")
        stringAdapter.toJson(writer, value.smtpServer)
        writer.name("encryption")
        encryptionAdapter.toJson(writer, value.encryption)
        writer.name("useOAuth")
        booleanAdapter.toJson(writer, value.useOAuth)
        writer.name("smtpPort")
        stringAdapter.toJson(writer, value.smtpPort)
        writer.name("acceptAllCerts")
        booleanAdapter.toJson(writer, value.acceptAllCerts)
        writer.endObject()
    }
}
