package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.model.ServiceProvider
import java.lang.reflect.Constructor
import unnamed.ce2
import unnamed.db2
import unnamed.ff2
import unnamed.ho5
import unnamed.j73
import unnamed.ts4

public class WebDAVConfigJsonAdapter(
  moshi: j73,
) : db2<WebDAVConfig>() {
  /**
   * The index order here fixes the branch numbers in the reader loop. Reordering names without
   * renumbering the branches assigns values to the wrong fields.
   */
  private val options: ce2.a = ce2.a.a("serviceProvider",
      "username", "password", "serverUrl", "organiserEnabled", "organiserFormat", "remotePath",
      "usePreemptiveAuth")

  private val serviceProviderAdapter: db2<ServiceProvider> =
      moshi.f(ServiceProvider::class.java, ts4.d(), "serviceProvider")

  private val stringAdapter: db2<String> = moshi.f(String::class.java, ts4.d(), "username")

  private val booleanAdapter: db2<Boolean> = moshi.f(Boolean::class.javaPrimitiveType,
      ts4.d(), "organiserEnabled")

  private val nullableStringAdapter: db2<String?> =
      moshi.f(String::class.java, ts4.d(), "organiserFormat")

  /**
   * Cached after the first lookup. Concurrent first reads may each look it up, and the last write
   * just replaces an identical constructor.
   */
  @Volatile
  private var constructorRef: Constructor<WebDAVConfig>? = null

  override fun a(reader: ce2): WebDAVConfig {
    var serviceProvider: ServiceProvider? = null
    var username: String? = null
    var password: String? = null
    var serverUrl: String? = null
    var organiserEnabled: Boolean = false
    var organiserFormat: String? = null
    var remotePath: String? = null
    var usePreemptiveAuth: Boolean = false
    // All bits start set. Each field read clears its own bit (field n clears 1 shl n), so the bits
    // still set mark fields absent from the JSON.
    var mask0 = -1
    reader.d()
    while (reader.j()) {
      when (reader.k0(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.s0()
          reader.C0()
        }
        0 -> {
          // A JSON null for a non-nullable field throws instead of falling back to the default.
          serviceProvider = serviceProviderAdapter.a(reader) ?: throw ho5.w(
              "serviceProvider", "serviceProvider", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          username = stringAdapter.a(reader) ?: throw ho5.w("username", "username", reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          password = stringAdapter.a(reader) ?: throw ho5.w("password", "password", reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          serverUrl = stringAdapter.a(reader) ?: throw ho5.w("serverUrl",
              "serverUrl", reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          organiserEnabled = booleanAdapter.a(reader) ?: throw ho5.w("organiserEnabled",
              "organiserEnabled", reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          // Only organiserFormat accepts null. An explicit null is stored as null, not as the
          // empty-string default.
          organiserFormat = nullableStringAdapter.a(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          remotePath = stringAdapter.a(reader) ?: throw ho5.w("remotePath", "remotePath",
              reader)
          mask0 = mask0 and (64.inv())
        }
        7 -> {
          usePreemptiveAuth = booleanAdapter.a(reader) ?: throw ho5.w(
              "usePreemptiveAuth", "usePreemptiveAuth", reader)
          mask0 = mask0 and (128.inv())
        }
        else -> {
        }
      }
    }
    reader.g()
    // All eight low bits cleared means every field was present. Example: JSON with only username
    // and password clears bits 1 and 2, giving 0xfffffff9, which takes the reflective path.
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
              Int::class.javaPrimitiveType, ho5.c).also {
                  this.constructorRef = it
              }
      // The mask tells the synthetic constructor which parameters to replace with declared
      // defaults, so the nulls held for absent fields are never used.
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

  override fun g(writer: ff2, `value`: WebDAVConfig?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all eight fields in a fixed order, matching the options list.
    writer.d()
    writer.k("serviceProvider")
    serviceProviderAdapter.g(writer, value.serviceProvider)
    writer.k("username")
    stringAdapter.g(writer, value.username)
    writer.k("password")
    stringAdapter.g(writer, value.password)
    writer.k("serverUrl")
    stringAdapter.g(writer, value.serverUrl)
    writer.k("organiserEnabled")
    booleanAdapter.g(writer, value.organiserEnabled)
    writer.k("organiserFormat")
    nullableStringAdapter.g(writer, value.organiserFormat)
    writer.k("remotePath")
    stringAdapter.g(writer, value.remotePath)
    writer.k("usePreemptiveAuth")
    booleanAdapter.g(writer, value.usePreemptiveAuth)
    writer.j()
  }

  /**
   * Capacity 34 is the length of "GeneratedJsonAdapter(WebDAVConfig)": 21 + 12 + 1.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("WebDAVConfig").append(')') }
}
