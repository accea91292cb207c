/*
 * Holds OneDrive connection settings, with a default for every constructor parameter, and
 * serialises itself through the shared Moshi instance.
 */
package com.ixvevex.cloud2.config

import androidx.annotation.Keep
import com.ixvevex.cloud2.model.ServiceProvider
import com.ixvevex.cloud2.MoshiProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * @param serverUrl One Drive server Url, https://onedrive.live.com by default
 */
@Keep
@JsonClass(generateAdapter = true)
public data class OneDriveConfig(
  override val serviceProvider: ServiceProvider = ServiceProvider.ONE_DRIVE,
  override var username: String= "",
  override var password: String = "",
  override var serverUrl: String = "https://onedrive.live.com",
  override var organiserEnabled: Boolean = false,
  override var organiserFormat: String?="",
  @Json(name = "rootFolderId") var rootFolderId: String? = "",
  @Json(name = "remotePath") var remotePath: String = "",
  ) : ServiceConfig() {

  /**
   * Excluded from JSON; 1024 * 640 = 655,360.
   */
  @Json(ignore = true)
  val defaultBufferSize: Int=1024 * 640
  /**
   * Accepts every configuration, including an empty username, password and remotePath.
   */
  override fun validate(): Boolean {
    return true
  }

  /**
   * Serialises through the OneDriveConfig adapter from MoshiProvider, so only the constructor
   * fields are written.
   */
  override fun toJson(): String = MoshiProvider.provideMoshi().adapter(OneDriveConfig::class.java).toJson(this)
}
