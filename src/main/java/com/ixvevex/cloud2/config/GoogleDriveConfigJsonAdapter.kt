/*
 * Converts GoogleDriveConfig to and from JSON objects with seven keys. fromJson matches each key
 * by its index in options, reads the value with a per-type adapter and clears that index's bit in
 * a mask. The mask then decides whether the plain constructor or the Kotlin defaults constructor
 * builds the object. toJson always writes all seven keys, and the reflective constructor lookup is
 * cached in constructorRef across calls.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker

@Suppress("unused")
class GoogleDriveConfigJsonAdapter(moshi: Moshi) : JsonAdapter<GoogleDriveConfig>() {
  /**
   * Caches the defaults constructor. It is volatile so other threads see it once set, and a race
   * only repeats the lookup.
   */
  @Volatile
  var constructorRef: Constructor<GoogleDriveConfig>? = null

  /**
   * The key order here fixes the indices selectName returns, and so the mask bit each field
   * clears.
   */
  val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username",
      "password", "serverUrl", "organiserEnabled", "organiserFormat", "remotePath")

  val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
      moshi.adapter<ServiceProvider>(ServiceProvider::class.java, emptySet(), "serviceProvider")

  /**
   * Shared by username, password, serverUrl and remotePath.
   */
  val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(String::class.java, emptySet(), "username")

  val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "organiserEnabled")

  /**
   * Nullable, so a JSON null for organiserFormat is kept rather than rejected.
   */
  val organiserFormatAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "organiserFormat")

  override fun toString(): String {
    return "GeneratedJsonAdapter(${"GoogleDriveConfig"})"
  }

  override fun fromJson(reader: JsonReader): GoogleDriveConfig {
    var serviceProvider: ServiceProvider? = null
    var serverUrl: String? = null
    var username: String? = null
    var password: String? = null
    var organiserEnabled: Boolean = false
    var organiserFormat: String? = null
    var remotePath: String? = null
    // Starts with every bit set. Reading field i clears bit i (1 shl i), so a bit still set
    // afterwards means that key was absent.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys and their values are skipped, not rejected.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for a non-null property throws at once instead of falling back to the
          // default.
          serviceProvider = this.serviceProviderAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("serviceProvider",
                      "serviceProvider", reader)
          mask = mask and 1.inv()
        }
        1 -> {
          username = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
              "username", reader)
          mask = mask and 2.inv()
        }
        2 -> {
          password = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
              "password", reader)
          mask = mask and 4.inv()
        }
        3 -> {
          serverUrl = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverUrl",
              "serverUrl", reader)
          mask = mask and 8.inv()
        }
        4 -> {
          organiserEnabled = this.booleanAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("organiserEnabled",
                      "organiserEnabled", reader)
          mask = mask and 16.inv()
        }
        5 -> {
          organiserFormat = this.organiserFormatAdapter.fromJson(reader)
          mask = mask and 32.inv()
        }
        6 -> {
          remotePath = this.stringAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("remotePath", "remotePath",
                      reader)
          mask = mask and 64.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has only the low seven bits clear, so it matches only when all seven keys were
    // read, and the !! casts below cannot fail.
    return if (mask == 0xffffff80.toInt()) {
      // All parameters were read, we can call the constructor
      GoogleDriveConfig(
          serviceProvider = serviceProvider!!,
          username = username!!,
          password = password!!,
          serverUrl = serverUrl!!,
          organiserEnabled = organiserEnabled,
          organiserFormat = organiserFormat,
          remotePath = remotePath!!)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<GoogleDriveConfig> = this.constructorRef ?:
          GoogleDriveConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java,
          String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java).also {
              this.constructorRef = it
          }
      // Absent fields are passed as null or false, but their bits, still set in mask, make the
      // constructor use the declared defaults instead. For example, reading only username and
      // serverUrl leaves the low bits 1110101, so serviceProvider becomes GOOGLE_DRIVE and
      // password, organiserEnabled, organiserFormat and remotePath take their defaults. The
      // trailing null fills the DefaultConstructorMarker slot.
      localConstructor.newInstance(serviceProvider,
          username,
          password,
          serverUrl,
          organiserEnabled,
          organiserFormat,
          remotePath,
          mask,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: GoogleDriveConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes every property, including password, in options order; organiserFormat goes through
    // the nullable adapter.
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
    this.organiserFormatAdapter.toJson(writer, value_.organiserFormat)
    writer.name("remotePath")
    this.stringAdapter.toJson(writer, value_.remotePath)
    writer.endObject()
  }
}
