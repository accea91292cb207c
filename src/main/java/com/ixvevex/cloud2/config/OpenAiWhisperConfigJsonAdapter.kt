/*
 * Converts OpenAiWhisperConfig to and from a JSON object with Moshi, handing each field to an
 * adapter for its type. fromJson accepts the fields in any order. It records each field it sees by
 * clearing one bit of a mask. It then builds the object with the full constructor when all ten
 * fields appeared, or with the Kotlin defaults constructor otherwise. That constructor is found by
 * reflection once and cached in constructorRef. toJson always writes all ten fields in one fixed
 * order.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.client.openai.TranscriptionResponseTypes
import com.ixvevex.cloud2.client.openai.WhisperModels
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OpenAiWhisperConfigJsonAdapter(
        moshi: Moshi
) : JsonAdapter<OpenAiWhisperConfig>() {

    /**
     * The position of each name here is the index that selectName returns, and the branches in
     * fromJson depend on it, so reordering this list would route values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username",
            "password", "serverUrl", "organiserEnabled", "organiserFormat", "iso639_1_languageCode",
            "transcriptionResponseType", "whisperModel", "maximumAttachmentSizeInMB")

    private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
            moshi.adapter(ServiceProvider::class.java, emptySet(), "serviceProvider")

    /**
     * Shared by username, password, serverUrl and iso639_1_languageCode; for each of them a null
     * result raises unexpectedNull.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "username")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "organiserEnabled")

    /**
     * organiserFormat is the only field read without a null check, so a JSON null is accepted for
     * it.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "organiserFormat")

    private val transcriptionResponseTypesAdapter: JsonAdapter<TranscriptionResponseTypes> =
            moshi.adapter(TranscriptionResponseTypes::class.java, emptySet(), "transcriptionResponseType")

    private val whisperModelsAdapter: JsonAdapter<WhisperModels> =
            moshi.adapter(WhisperModels::class.java, emptySet(), "whisperModel")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "maximumAttachmentSizeInMB")

    /**
     * If two threads both find it empty, each looks up the same constructor and stores it, so a
     * race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<OpenAiWhisperConfig>? = null

    override fun fromJson(reader: JsonReader): OpenAiWhisperConfig {
        var serviceProvider: ServiceProvider? = null
        var username: String? = null
        var password: String? = null
        var serverUrl: String? = null
        // The value starts non-null so that it can unbox into the primitive boolean parameter of
        // the defaults constructor when the field is absent; its mask bit is still set in that
        // case, so the constructor uses the declared default instead.
        var organiserEnabled: Boolean? = false
        var organiserFormat: String? = null
        var iso639_1_languageCode: String? = null
        var transcriptionResponseType: TranscriptionResponseTypes? = null
        var whisperModel: WhisperModels? = null
        // Starts at 0 for the same reason as organiserEnabled: it must unbox into the primitive
        // int parameter.
        var maximumAttachmentSizeInMB: Int? = 0
        // All bits start set; reading field i clears bit i, so a bit that is still set marks a
        // field that was absent.
        var mask = -1;
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the index of the name in options, or -1 for a name it does not know.
            when (reader.selectName(options)) {
                0 -> {
                    serviceProvider = serviceProviderAdapter.fromJson(reader)
                                      ?: throw Util.unexpectedNull("serviceProvider",
                                            "serviceProvider", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
                            "username", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
                            "password", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    serverUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverUrl",
                            "serverUrl", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    organiserEnabled = booleanAdapter.fromJson(reader)
                                       ?: throw Util.unexpectedNull("organiserEnabled",
                                            "organiserEnabled", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    // An explicit JSON null still clears bit 5, so null is passed on instead of
                    // the default being used.
                    organiserFormat = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    iso639_1_languageCode = stringAdapter.fromJson(reader)
                                            ?: throw Util.unexpectedNull("iso639_1_languageCode",
                                                    "iso639_1_languageCode", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    transcriptionResponseType = transcriptionResponseTypesAdapter.fromJson(reader)
                                                ?: throw Util.unexpectedNull("transcriptionResponseType",
                                                        "transcriptionResponseType", reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    whisperModel = whisperModelsAdapter.fromJson(reader)
                                   ?: throw Util.unexpectedNull("whisperModel",
                                            "whisperModel", reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    maximumAttachmentSizeInMB = intAdapter.fromJson(reader)
                                                ?: throw Util.unexpectedNull("maximumAttachmentSizeInMB",
                                                        "maximumAttachmentSizeInMB", reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                -1 -> {
                    // Unknown names and their values are consumed and ignored, so extra fields do
                    // not cause a failure.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffc00 is -1 with the low ten bits cleared, so this holds only when all ten fields
        // were read. If only serviceProvider and username were read, the mask is 0xfffffffc and
        // the else branch runs.
        if (mask == 0xfffffc00.toInt()) {
            // Every non-null field was assigned through an elvis throw, so these !! operators
            // cannot fail once all ten bits are clear.
            return OpenAiWhisperConfig(serviceProvider!!, username!!, password!!, serverUrl!!,
                    organiserEnabled!!, organiserFormat, iso639_1_languageCode!!,
                    transcriptionResponseType!!, whisperModel!!, maximumAttachmentSizeInMB!!)
        } else {
            // Some properties are missing: use the synthetic defaults constructor, looked up once and cached
            val localConstructor: Constructor<OpenAiWhisperConfig> = this.constructorRef
                    ?: OpenAiWhisperConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java,
                            String::class.java, String::class.java, String::class.java,
                            Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
                            TranscriptionResponseTypes::class.java, WhisperModels::class.java,
                            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // After the ten values come the mask, where each set bit tells Kotlin to use that
            // parameter's default, and null for the DefaultConstructorMarker slot.
            return localConstructor.newInstance(serviceProvider, username, password, serverUrl,
                    organiserEnabled,
                    organiserFormat, iso639_1_languageCode, transcriptionResponseType,
                    whisperModel, maximumAttachmentSizeInMB, mask, null)
        }
    }

    /**
     * A null value throws, so nullable use needs nullSafe(); organiserFormat is written even when
     * it is null.
     */
    override fun toJson(writer: JsonWriter, value_: OpenAiWhisperConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("serviceProvider")
        this.serviceProviderAdapter.toJson(writer, value_.serviceProvider)
        writer.name("username")
        this.stringAdapter.toJson(writer, value_.username)
        writer.name("password")
        this.stringAdapter.toJson(writer, value_.password)
        writer.name("serverUrl")
        this.stringAdapter.toJson(writer, value_.serverUrl)
        writer.name("organiserEnabled")
        this.booleanAdapter.toJson(writer, value_.organiserEnabled)
        writer.name("organiserFormat")
        this.nullableStringAdapter.toJson(writer, value_.organiserFormat)
        writer.name("iso639_1_languageCode")
        this.stringAdapter.toJson(writer, value_.iso639_1_languageCode)
        writer.name("transcriptionResponseType")
        this.transcriptionResponseTypesAdapter.toJson(writer, value_.transcriptionResponseType)
        writer.name("whisperModel")
        this.whisperModelsAdapter.toJson(writer, value_.whisperModel)
        writer.name("maximumAttachmentSizeInMB")
        this.intAdapter.toJson(writer, value_.maximumAttachmentSizeInMB)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 41 only presizes the builder and has no effect on the text.
        return buildString(41) {
            append("GeneratedJsonAdapter(")
            append("OpenAiWhisperConfig")
            append(')')
        }
    }
}
