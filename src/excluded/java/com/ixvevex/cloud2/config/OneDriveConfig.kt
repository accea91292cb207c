package com.ixvevex.cloud2.config

import androidx.annotation.Keep
import com.ixvevex.cloud2.model.ServiceProvider
import unnamed.MoshiProvider
import unnamed.bb2
import unnamed.mb2

/**
 * @param serverUrl One Drive server Url, https://onedrive.live.com by default
 */
@Keep
@mb2(generateAdapter = true)
public data class OneDriveConfig(
  override val serviceProvider: ServiceProvider = ServiceProvider.ONE_DRIVE,
  override var username: String= "",
  override var password: String = "",
  override var serverUrl: String = "https://onedrive.live.com",
  override var organiserEnabled: Boolean = false,
  override var organiserFormat: String?="",
  @bb2(name = "rootFolderId") var rootFolderId: String? = "",
  @bb2(name = "remotePath") var remotePath: String = "",
  ) : ServiceConfig() {

  /**
   * Not a constructor parameter, so the adapter never reads or writes it. Value is 1024 * 640 =
   * 655,360.
   */
  @bb2(ignore = true)
  val defaultBufferSize: Int=1024 * 640
  /**
   * No field is checked, so every instance passes.
   */
  override fun validate(): Boolean {
    return true
  }

  override fun toJson(): String = MoshiProvider.provideMoshi().c().c(OneDriveConfig::class.java).e(this)
}
