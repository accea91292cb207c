package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import java.lang.reflect.Constructor
import unnamed.ce2
import unnamed.db2
import unnamed.ff2
import unnamed.ho5
import unnamed.j73
import unnamed.ts4

public class LocalConfigJsonAdapter(
  moshi: j73,
) : db2<LocalConfig>() {
  private val options: ce2.a = ce2.a.a("serviceProvider", "serverUrl",
      "organiserEnabled", "organiserFormat")

  private val serviceProviderAdapter: db2<ServiceProvider> =
      moshi.f(ServiceProvider::class.java, ts4.d(), "serviceProvider")

  private val serverUrlAdapter: db2<String> = moshi.f(String::class.java, ts4.d(), "serverUrl")

  private val organiserEnabledAdapter: db2<Boolean> =
      moshi.f(Boolean::class.javaPrimitiveType, ts4.d(), "organiserEnabled")

  private val organiserFormatAdapter: db2<String?> =
      moshi.f(String::class.java, ts4.d(), "organiserFormat")

  /**
   * Cached on first use of the defaults constructor. Concurrent first calls may each look it up;
   * the last write wins with an equal value.
   */
  @Volatile
  private var constructorRef: Constructor<LocalConfig>? = null

  override fun a(reader: ce2): LocalConfig {
    var serviceProvider: ServiceProvider? = null
    var serverUrl: String? = null
    // Starts as false, not null, because an absent flag is still passed to a primitive boolean
    // parameter. Its mask bit stays set, so the constructor default replaces this value.
    var organiserEnabled: Boolean? = false
    var organiserFormat: String? = null
    // Bit n set means parameter n was absent and takes its default. All four keys present leave
    // 0xfffffff0. Only serverUrl present gives 0xfffffffd, so the other three use defaults.
    var mask0 = -1
    reader.d()
    while (reader.j()) {
      // Case numbers and mask bits follow the order of names in options, so keep all three in
      // step.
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
          serverUrl = serverUrlAdapter.a(reader) ?: throw ho5.w("serverUrl", "serverUrl",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          organiserEnabled = organiserEnabledAdapter.a(reader) ?: throw ho5.w(
              "organiserEnabled", "organiserEnabled", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // An explicit null still clears the bit, so null is kept instead of the default.
          organiserFormat = organiserFormatAdapter.a(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        else -> {
        }
      }
    }
    reader.g()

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
          ho5.c).also { this.constructorRef = it }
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

  override fun g(writer: ff2, value_: LocalConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.d()
    writer.k("serviceProvider")
    serviceProviderAdapter.g(writer, value_.serviceProvider)
    writer.k("serverUrl")
    serverUrlAdapter.g(writer, value_.serverUrl)
    writer.k("organiserEnabled")
    organiserEnabledAdapter.g(writer, value_.organiserEnabled)
    writer.k("organiserFormat")
    organiserFormatAdapter.g(writer, value_.organiserFormat)
    writer.j()
  }

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LocalConfig").append(')') }}
