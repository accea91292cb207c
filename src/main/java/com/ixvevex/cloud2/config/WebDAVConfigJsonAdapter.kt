/*
 * Reads and writes WebDAVConfig as JSON objects with Moshi, delegating each field to an adapter
 * for its type. fromJson matches each key against a fixed name list, skips unknown keys, rejects
 * null for non-nullable fields, and records in a bitmask which of the eight constructor parameters
 * appeared. When all eight appeared it calls the constructor directly; otherwise it passes the
 * mask to the Kotlin default-argument constructor, found by reflection and cached, so absent
 * fields take their declared defaults. toJson always writes all eight fields in a fixed order.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import java.lang.reflect.Constructor
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.internal.Util
import com.squareup.moshi.Moshi

public class WebDAVConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WebDAVConfig>() {
  /**
   * The order matters: selectName returns the index of the matched name, the cases below switch on
   * that index, and index i owns mask bit 1 shl i.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider",
      "username", "password", "serverUrl", "organiserEnabled", "organiserFormat", "remotePath",
      "usePreemptiveAuth")

  private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
      moshi.adapter(ServiceProvider::class.java, emptySet(), "serviceProvider")

  /**
   * This one adapter serves username, password, serverUrl and remotePath.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "username")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "organiserEnabled")

  /**
   * A separate adapter is kept because organiserFormat is the only field that may be read as JSON
   * null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "organiserFormat")

  /**
   * Caches the reflective constructor lookup; Volatile makes a value stored by one thread visible
   * to others, and two threads racing on the first call just look it up twice and store the same
   * constructor.
   */
  @Volatile
  private var constructorRef: Constructor<WebDAVConfig>? = null

  override fun fromJson(reader: JsonReader): WebDAVConfig {
    var serviceProvider: ServiceProvider? = null
    var username: String? = null
    var password: String? = null
    var serverUrl: String? = null
    var organiserEnabled: Boolean = false
    var organiserFormat: String? = null
    var remotePath: String? = null
    var usePreemptiveAuth: Boolean = false
    // All bits start set, meaning every parameter falls back to its default; reading a field
    // clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value is skipped along with the name, so extra keys do not fail parsing.
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null here throws a JsonDataException instead of falling back to the
          // default.
          serviceProvider = serviceProviderAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "serviceProvider", "serviceProvider", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username", reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "password", reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          serverUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverUrl",
              "serverUrl", reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          organiserEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("organiserEnabled",
              "organiserEnabled", reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          // JSON null is accepted and still clears bit 32, so an explicit null overrides the
          // empty-string default.
          organiserFormat = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          remotePath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remotePath", "remotePath",
              reader)
          mask0 = mask0 and (64.inv())
        }
        7 -> {
          usePreemptiveAuth = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "usePreemptiveAuth", "usePreemptiveAuth", reader)
          mask0 = mask0 and (128.inv())
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // Example: all eight keys clear bits 0 to 7, giving -1 and not 0xff, which is 0xffffff00. With
    // only username, password and serverUrl present, the mask is 0xfffffff1 and the reflective
    // branch runs.
    if (mask0 == 0xffffff00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return WebDAVConfig(
          serviceProvider = serviceProvider as ServiceProvider,
          username = username as String,
          password = password as String,
          serverUrl = serverUrl as String,
          organiserEnabled = organiserEnabled,
          organiserFormat = organiserFormat,
          remotePath = remotePath as String,
          usePreemptiveAuth = usePreemptiveAuth
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<WebDAVConfig> =
          this.constructorRef ?:
              WebDAVConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java,
              String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
              String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                  this.constructorRef = it
              }
      // Bits still set in mask0 tell the constructor to ignore the passed null or false and use
      // the default. With mask 0xfffffff1, serviceProvider becomes WEB_DAV and remotePath becomes
      // an empty string. The final null fills the marker parameter.
      return localConstructor.newInstance(
          serviceProvider,
          username,
          password,
          serverUrl,
          organiserEnabled,
          organiserFormat,
          remotePath,
          usePreemptiveAuth,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: WebDAVConfig?) {
    if (value == null) {
      // A null config cannot be written by this adapter; callers that need null must use the
      // nullSafe wrapper.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written on each call, defaults included, and the password is written as
    // stored.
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
    nullableStringAdapter.toJson(writer, value.organiserFormat)
    writer.name("remotePath")
    stringAdapter.toJson(writer, value.remotePath)
    writer.name("usePreemptiveAuth")
    booleanAdapter.toJson(writer, value.usePreemptiveAuth)
    writer.endObject()
  }

  /**
   * The capacity 34 is the exact length of the result: 21 characters for the prefix with its
   * parenthesis, 12 for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("WebDAVConfig").append(')') }
}
