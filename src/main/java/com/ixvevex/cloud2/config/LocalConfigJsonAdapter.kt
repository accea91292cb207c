/*
 * Reads and writes LocalConfig objects as JSON objects with the keys serviceProvider, serverUrl,
 * organiserEnabled and organiserFormat. fromJson matches each key against the options table and
 * decodes its value with that field's adapter. It then clears the field's bit in an int mask. If
 * every field was seen, it calls the LocalConfig constructor directly; otherwise it hands the mask
 * to the defaults constructor, so absent fields take their declared defaults. The per-field
 * adapters are fetched once from Moshi when the adapter is built and reused on every call.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import java.lang.reflect.Constructor
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.internal.Util
import com.squareup.moshi.Moshi

public class LocalConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LocalConfig>() {
  /**
   * Index order here is the order of the when branches in fromJson, from 0 serviceProvider to 3
   * organiserFormat; reordering one without the other sends values to the wrong field.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "serverUrl",
      "organiserEnabled", "organiserFormat")

  private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
      moshi.adapter(ServiceProvider::class.java, emptySet(), "serviceProvider")

  private val serverUrlAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "serverUrl")

  private val organiserEnabledAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "organiserEnabled")

  private val organiserFormatAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "organiserFormat")

  @Volatile
  private var constructorRef: Constructor<LocalConfig>? = null

  override fun fromJson(reader: JsonReader): LocalConfig {
    var serviceProvider: ServiceProvider? = null
    var serverUrl: String? = null
    // Starts as false rather than null because it is passed reflectively to a primitive boolean
    // parameter; the value is ignored while its mask bit stays set.
    var organiserEnabled: Boolean? = false
    var organiserFormat: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          serviceProvider = serviceProviderAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "serviceProvider", "serviceProvider", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          serverUrl = serverUrlAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverUrl", "serverUrl",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          organiserEnabled = organiserEnabledAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "organiserEnabled", "organiserEnabled", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // An explicit JSON null is accepted and still clears bit 3, so null replaces the default
          // instead of falling back to it.
          organiserFormat = organiserFormatAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()

    // Example: a document with only serviceProvider and serverUrl clears bits 0 and 1, leaving
    // 0xfffffffc, so set bits 2 and 3 make the defaults constructor supply organiserEnabled and
    // organiserFormat.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LocalConfig(
          serviceProvider = serviceProvider!!,
          serverUrl = serverUrl!!,
          organiserEnabled = organiserEnabled!!,
          organiserFormat = organiserFormat
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<LocalConfig> = this.constructorRef ?:
          LocalConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        serviceProvider,
        serverUrl,
        organiserEnabled,
        organiserFormat,
        mask0,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LocalConfig?) {
    // Null input throws instead of writing a JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("serviceProvider")
    serviceProviderAdapter.toJson(writer, value_.serviceProvider)
    writer.name("serverUrl")
    serverUrlAdapter.toJson(writer, value_.serverUrl)
    writer.name("organiserEnabled")
    organiserEnabledAdapter.toJson(writer, value_.organiserEnabled)
    writer.name("organiserFormat")
    organiserFormatAdapter.toJson(writer, value_.organiserFormat)
    writer.endObject()
  }

  /**
   * 33 is the exact length of GeneratedJsonAdapter(LocalConfig).
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LocalConfig").append(')') }}
