/*
 * Converts OneDriveConfig to and from JSON objects with eight keys, one for each OneDriveConfig
 * constructor field. fromJson decodes each recognised key with one of the shared adapters and
 * skips unknown keys. It records each field it sees by clearing one of bits 0 to 7 in an int mask.
 * A fully cleared mask leads to the plain constructor; a partial one goes, with the collected
 * values, to the defaults constructor, which fills every unset field with its declared default.
 * toJson always writes all eight keys in declaration order.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import java.lang.reflect.Constructor
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.internal.Util
import com.squareup.moshi.Moshi

public class OneDriveConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<OneDriveConfig>() {
  /**
   * Positions 0 to 7 must match the when branches in fromJson and the bit each branch clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("serviceProvider", "username", "password",
      "serverUrl", "organiserEnabled", "organiserFormat", "rootFolderId", "remotePath")

  private val serviceProviderAdapter: JsonAdapter<ServiceProvider> =
      moshi.adapter(ServiceProvider::class.java, emptySet(), "serviceProvider")

  /**
   * This single non-null String adapter serves username, password, serverUrl and remotePath.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "username")

  private val organiserEnabledAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "organiserEnabled")

  /**
   * Shared by the two nullable fields, organiserFormat and rootFolderId.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "organiserFormat")

  @Volatile
  private var constructorRef: Constructor<OneDriveConfig>? = null

  override fun fromJson(reader: JsonReader): OneDriveConfig {
    var serviceProvider: ServiceProvider? = null
    var username: String? = null
    var password: String? = null
    var serverUrl: String? = null
    // False rather than null, so reflection can pass it to the primitive boolean parameter when
    // the key is absent.
    var organiserEnabled: Boolean? = false
    var organiserFormat: String? = null
    var rootFolderId: String? = null
    var remotePath: String? = null
    // Bit n stands for option n; a set bit means that field was not read.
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
          username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "password",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          serverUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverUrl", "serverUrl",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          organiserEnabled = organiserEnabledAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "organiserEnabled", "organiserEnabled", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          organiserFormat = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // A JSON null is stored and clears bit 6, so it overrides the empty-string default.
          rootFolderId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          remotePath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remotePath", "remotePath",
              reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()

    // Example: if only username and password are present, bits 1 and 2 are cleared, leaving
    // 0xfffffff9; the other six fields then take their defaults, such as ServiceProvider.ONE_DRIVE
    // and an empty remotePath.
    if (mask0 == 0xffffff00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return OneDriveConfig(
          serviceProvider = serviceProvider!!,
          username = username!!,
          password = password!!,
          serverUrl = serverUrl!!,
          organiserEnabled = organiserEnabled!!,
          organiserFormat = organiserFormat,
          rootFolderId = rootFolderId,
          remotePath = remotePath!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<OneDriveConfig> = this.constructorRef ?:
          OneDriveConfig::class.java.getDeclaredConstructor(ServiceProvider::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the constructor order, then the mask. The constructor lookup above must
      // list the same types, or it throws NoSuchMethodException once a field is added or
      // reordered.
      return localConstructor.newInstance(
        serviceProvider,
        username,
        password,
        serverUrl,
        organiserEnabled,
        organiserFormat,
        rootFolderId,
        remotePath,
        mask0,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: OneDriveConfig?) {
    // A null value throws; callers that need null output wrap the adapter with nullSafe().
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
    organiserEnabledAdapter.toJson(writer, value_.organiserEnabled)
    writer.name("organiserFormat")
    nullableStringAdapter.toJson(writer, value_.organiserFormat)
    writer.name("rootFolderId")
    nullableStringAdapter.toJson(writer, value_.rootFolderId)
    writer.name("remotePath")
    stringAdapter.toJson(writer, value_.remotePath)
    writer.endObject()
  }

  /**
   * 36 is the exact length of GeneratedJsonAdapter(OneDriveConfig).
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("OneDriveConfig").append(')') }}
