/*
 * Converts a WebhookConfig to and from a JSON object whose keys are its nine constructor
 * properties. fromJson reads keys in any order, skips unknown keys and records which properties
 * were present in a bit mask. toJson writes all nine keys in a fixed order. When every key was
 * present, the normal constructor is called directly. Otherwise a reflected Kotlin
 * default-argument constructor is looked up once, cached, and given the mask so that missing
 * properties take their declared defaults.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WebhookConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WebhookConfig>() {
    /**
     * The index of each name here is what selectName returns and also the bit cleared in fromJson.
     * Reordering this list means changing the when branches and the masks together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username",
            "serverUrl", "organiserEnabled", "organiserFormat", "postDate", "postDuration", "postNote",
            "postFile")

    private val serviceProviderAdapter: JsonAdapter<ServiceProvider> = moshi.adapter(ServiceProvider::class.java,
            emptySet(), "serviceProvider")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "username")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "organiserEnabled")

    private val organiserFormatAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "organiserFormat")

    /**
     * Caches the reflected default-argument constructor across calls. Concurrent callers may each
     * look it up, but every one of them stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<WebhookConfig>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("WebhookConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): WebhookConfig {
        // Starts with every bit set. Bit i is cleared when option i is read, and a bit still set
        // later tells the default constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        var serviceProvider: ServiceProvider? = null
        var username: String? = null
        var serverUrl: String? = null
        // These false starting values only fill parameter slots. When a key is absent its bit
        // stays set, and the constructor replaces the value with the declared default, for example
        // true for postDate.
        var organiserEnabled: Boolean? = false
        var organiserFormat: String? = null
        var postDate: Boolean? = false
        var postNote: Boolean? = false
        var postFile: Boolean? = false
        var postDuration: Boolean? = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for a non-nullable property throws here instead of
                    // falling back to the default.
                    serviceProvider = serviceProviderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serviceProvider",
                            "serviceProvider", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
                            "username", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    serverUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverUrl",
                            "serverUrl", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    organiserEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("organiserEnabled",
                            "organiserEnabled", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // organiserFormat is nullable, so a JSON null is stored without error and
                    // still counts as present.
                    organiserFormat = organiserFormatAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    postDate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postDate",
                            "postDate", reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    postDuration = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postDuration",
                            "postDuration", reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    postNote = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postNote",
                            "postNote", reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    postFile = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postFile",
                            "postFile", reader)
                    mask0 = mask0 and 256.inv()
                }
                -1 -> {
                    // selectName returns -1 for keys that are not in options. Both the name and
                    // its value are skipped, so extra keys do not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All nine fields were read, so no defaults are needed
        if (mask0 == -512) {
            // Starting from -1, clearing bits 0 to 8 leaves -512. Each !! holds because a cleared
            // bit means its branch either assigned the variable or threw.
            return WebhookConfig(
                    serviceProvider = serviceProvider!!,
                    username = username!!,
                    serverUrl = serverUrl!!,
                    organiserEnabled = organiserEnabled!!,
                    organiserFormat = organiserFormat,
                    postDate = postDate!!,
                    postDuration = postDuration!!,
                    postNote = postNote!!,
                    postFile = postFile!!
            )
        } else {
            // The synthetic constructor takes the nine properties, then the int mask, then a
            // marker argument. For example, JSON with only serverUrl clears bit 2 and leaves mask0
            // = -5, so every other parameter takes its default, such as serviceProvider WEB_HOOK.
            val localConstructor = constructorRef ?: WebhookConfig::class.java.getDeclaredConstructor(
                    ServiceProvider::class.java,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                constructorRef = it
            }
            // Null placeholders for an absent username or serviceProvider are ignored because
            // their bits are still set in mask0. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                    serviceProvider,
                    username,
                    serverUrl,
                    organiserEnabled,
                    organiserFormat,
                    postDate,
                    postDuration,
                    postNote,
                    postFile,
                    mask0,
                    null
            )
        }
    }

    /**
     * Writes all nine keys in the same order as options, each through the adapter chosen for its
     * type. A null organiserFormat is passed to its adapter rather than rejected.
     */
    override fun toJson(writer: JsonWriter, value_: WebhookConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("serviceProvider")
        serviceProviderAdapter.toJson(writer, value_.serviceProvider)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("serverUrl")
        stringAdapter.toJson(writer, value_.serverUrl)
        writer.name("organiserEnabled")
        booleanAdapter.toJson(writer, value_.organiserEnabled)
        writer.name("organiserFormat")
        organiserFormatAdapter.toJson(writer, value_.organiserFormat)
        writer.name("postDate")
        booleanAdapter.toJson(writer, value_.postDate)
        writer.name("postDuration")
        booleanAdapter.toJson(writer, value_.postDuration)
        writer.name("postNote")
        booleanAdapter.toJson(writer, value_.postNote)
        writer.name("postFile")
        booleanAdapter.toJson(writer, value_.postFile)
        writer.endObject()
    }
}
