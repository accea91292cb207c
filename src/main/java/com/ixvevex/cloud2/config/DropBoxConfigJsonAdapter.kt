/*
 * Reads and writes DropBoxConfig as JSON field by field for Moshi's code-generated path. fromJson
 * matches each key against a fixed option list and clears one mask bit per field it sees. If all
 * seven fields appeared, it calls the primary constructor directly; otherwise it calls the
 * synthetic defaults constructor so absent fields take their Kotlin defaults. toJson writes all
 * seven keys in declaration order, including a null organiserFormat. The reflected constructor is
 * cached in a volatile field shared by all calls.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DropBoxConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DropBoxConfig>() {
  /**
   * The index of each name here is the case number in fromJson's when, so reordering these names
   * means changing the branches and mask bits to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username",
      "password", "serverUrl", "organiserEnabled", "organiserFormat", "remotePath")

  private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
      moshi.adapter<ServiceProvider>(ServiceProvider::class.java, emptySet(), "serviceProvider")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "username")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "organiserEnabled")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "organiserFormat")

  /**
   * Looked up lazily on the first partial object; volatile so other threads see the cached value,
   * and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<DropBoxConfig>? = null

  override fun fromJson(reader: JsonReader): DropBoxConfig? {
    var serviceProvider: ServiceProvider? = null
    var username: String? = null
    var password: String? = null
    var serverUrl: String? = null
    var organiserEnabled: Boolean? = false
    var organiserFormat: String? = null
    var remotePath: String? = null
    // Every bit starts set, meaning "use the default", and bit n is cleared when option n is read;
    // reading only username and remotePath clears 0x2 and 0x40.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for a non-null property fails here instead of falling back to the default.
          serviceProvider = serviceProviderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serviceProvider", "serviceProvider", reader)
          mask = mask and 0x1.inv()
        }
        1 -> {
          username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username", reader)
          mask = mask and 0x2.inv()
        }
        2 -> {
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "password", reader)
          mask = mask and 0x4.inv()
        }
        3 -> {
          serverUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverUrl", "serverUrl", reader)
          mask = mask and 0x8.inv()
        }
        4 -> {
          organiserEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("organiserEnabled",
              "organiserEnabled", reader)
          mask = mask and 0x10.inv()
        }
        5 -> {
          // Only organiserFormat accepts an explicit null, which is kept rather than replaced by
          // the default empty string.
          organiserFormat = nullableStringAdapter.fromJson(reader)
          mask = mask and 0x20.inv()
        }
        6 -> {
          remotePath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remotePath", "remotePath", reader)
          mask = mask and 0x40.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 means the low seven bits are all clear, so every property was present and none of
    // the !! below can fail.
    if (mask == 0xffffff80.toInt()) {
      return DropBoxConfig(
          serviceProvider = serviceProvider!!,
          username = username!!,
          password = password!!,
          serverUrl = serverUrl!!,
          organiserEnabled = organiserEnabled!!,
          organiserFormat = organiserFormat,
          remotePath = remotePath!!
      )
    } else {
      // The synthetic constructor takes the seven values plus the mask and a marker; for bits
      // still set it substitutes the defaults and ignores the null or false values passed in.
      val localConstructor = this.constructorRef ?:
          DropBoxConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      return localConstructor.newInstance(
          serviceProvider,
          username,
          password,
          serverUrl,
          organiserEnabled,
          organiserFormat,
          remotePath,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DropBoxConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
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
    writer.endObject()
  }

  override fun toString(): String = buildString(35) {
    append("GeneratedJsonAdapter(").append("DropBoxConfig").append(')')
  }
}
