package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import java.lang.reflect.Constructor
import unnamed.ce2
import unnamed.db2
import unnamed.ff2
import unnamed.ho5
import unnamed.j73
import unnamed.ts4

public class OneDriveConfigJsonAdapter(
  moshi: j73,
) : db2<OneDriveConfig>() {
  private val options: ce2.a = ce2.a.a("serviceProvider", "username", "password",
      "serverUrl", "organiserEnabled", "organiserFormat", "rootFolderId", "remotePath")

  private val serviceProviderAdapter: db2<ServiceProvider> =
      moshi.f(ServiceProvider::class.java, ts4.d(), "serviceProvider")

  /**
   * One adapter serves username, password, serverUrl and remotePath, all non-null strings. A JSON
   * null for any of them throws.
   */
  private val stringAdapter: db2<String> = moshi.f(String::class.java, ts4.d(), "username")

  private val organiserEnabledAdapter: db2<Boolean> =
      moshi.f(Boolean::class.javaPrimitiveType, ts4.d(), "organiserEnabled")

  /**
   * Shared by the two nullable strings, organiserFormat and rootFolderId.
   */
  private val nullableStringAdapter: db2<String?> =
      moshi.f(String::class.java, ts4.d(), "organiserFormat")

  /**
   * Cached on first use of the defaults constructor. Concurrent first calls may each look it up;
   * the last write wins with an equal value.
   */
  @Volatile
  private var constructorRef: Constructor<OneDriveConfig>? = null

  override fun a(reader: ce2): OneDriveConfig {
    var serviceProvider: ServiceProvider? = null
    var username: String? = null
    var password: String? = null
    var serverUrl: String? = null
    // False rather than null because an absent flag still fills a primitive boolean parameter. Its
    // set mask bit makes the constructor default win.
    var organiserEnabled: Boolean? = false
    var organiserFormat: String? = null
    var rootFolderId: String? = null
    var remotePath: String? = null
    // Bit n set means parameter n was absent and takes its default. All eight keys present leave
    // 0xffffff00. Only rootFolderId present gives 0xffffffbf, so the other seven use defaults.
    var mask0 = -1
    reader.d()
    while (reader.j()) {
      // Case numbers and mask bits follow the order of names in options, so keep all three in step
      // when adding a field.
      when (reader.k0(options)) {
        -1 -> {
          // Unknown name, skip it
          reader.s0()
          reader.C0()
        }
        0 -> {
          serviceProvider = serviceProviderAdapter.a(reader) ?: throw ho5.w(
              "serviceProvider", "serviceProvider", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          username = stringAdapter.a(reader) ?: throw ho5.w("username", "username",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          password = stringAdapter.a(reader) ?: throw ho5.w("password", "password",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          serverUrl = stringAdapter.a(reader) ?: throw ho5.w("serverUrl", "serverUrl",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          organiserEnabled = organiserEnabledAdapter.a(reader) ?: throw ho5.w(
              "organiserEnabled", "organiserEnabled", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // An explicit null clears the bit and stays null. An absent key gets the constructor
          // default instead. rootFolderId behaves the same way.
          organiserFormat = nullableStringAdapter.a(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          rootFolderId = nullableStringAdapter.a(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          remotePath = stringAdapter.a(reader) ?: throw ho5.w("remotePath", "remotePath",
              reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        else -> {
        }
      }
    }
    reader.g()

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
          ho5.c).also { this.constructorRef = it }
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

  override fun g(writer: ff2, value_: OneDriveConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Every key is written in options order, so reading the output back clears all eight bits.
    writer.d()
    writer.k("serviceProvider")
    serviceProviderAdapter.g(writer, value_.serviceProvider)
    writer.k("username")
    stringAdapter.g(writer, value_.username)
    writer.k("password")
    stringAdapter.g(writer, value_.password)
    writer.k("serverUrl")
    stringAdapter.g(writer, value_.serverUrl)
    writer.k("organiserEnabled")
    organiserEnabledAdapter.g(writer, value_.organiserEnabled)
    writer.k("organiserFormat")
    nullableStringAdapter.g(writer, value_.organiserFormat)
    writer.k("rootFolderId")
    nullableStringAdapter.g(writer, value_.rootFolderId)
    writer.k("remotePath")
    stringAdapter.g(writer, value_.remotePath)
    writer.j()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("OneDriveConfig").append(')') }}
