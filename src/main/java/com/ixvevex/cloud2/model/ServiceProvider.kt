/*
 * Enumerates the cloud destinations, each with a stable integer value used for lookup and
 * serialization. Each entry is tied to its client type, its display label and whether it may hold
 * several configs. getAvailableProviders combines allowedByApiLevel, supportsMultiConfig and the
 * repository's config count to pick the providers that can take a new config, then sorts them by
 * displayText. createClient pairs each provider with its own config subclass, so the config passed
 * in must belong to the same provider.
 */
package com.ixvevex.cloud2.model

import android.content.Context

import androidx.annotation.Keep

import com.ixvevex.cloud2.config.BoxConfig
import com.ixvevex.cloud2.config.DropBoxConfig
import com.ixvevex.cloud2.config.EMAILConfig
import com.ixvevex.cloud2.config.FTPConfig
import com.ixvevex.cloud2.config.GoogleDriveConfig
import com.ixvevex.cloud2.config.LocalConfig
import com.ixvevex.cloud2.config.OneDriveConfig
import com.ixvevex.cloud2.config.OpenAiWhisperConfig
import com.ixvevex.cloud2.config.SFTPConfig
import com.ixvevex.cloud2.config.ServiceConfig
import com.ixvevex.cloud2.config.WebDAVConfig
import com.ixvevex.cloud2.config.WebhookConfig

import com.ixvevex.asr.R
import com.ixvevex.cloud2.client.BoxCloudClient
import com.ixvevex.cloud2.client.CloudClient
import com.ixvevex.cloud2.repository.CloudServiceRepo
import com.ixvevex.cloud2.client.DropboxCloudClient
import com.ixvevex.cloud2.client.EmailCloudClient
import com.ixvevex.cloud2.client.FtpCloudClient
import com.ixvevex.cloud2.client.GoogleDriveCloudClient
import com.ixvevex.cloud2.client.LocalCloudClient
import com.ixvevex.cloud2.client.OneDriveCloudClient
import com.ixvevex.cloud2.client.OpenAiWhisperCloudClient
import com.ixvevex.cloud2.client.SftpCloudClient
import com.ixvevex.cloud2.client.WebDavCloudClient
import com.ixvevex.cloud2.client.WebhookCloudClient

@Keep
enum class ServiceProvider(val value: Int) {
    /**
     * These integers are what fromValue looks up and what serialization writes, so they must stay
     * unique and unchanged for stored data to read back.
     */
    GOOGLE_DRIVE(0),
    ONE_DRIVE(1),
    FTP(2),
    SFTP(3),
    WEB_DAV(4),
    EMAIL(5),
    WEB_HOOK(6),
    LOCAL(7),
    DROPBOX(8),
    BOX(9),
    OPEN_AI_WHISPER(10);

    companion object {
        private const val logTag = "ServiceProvider"
        /**
         * Built once from all entries. associateBy keeps the last entry when two share a value, so
         * fromValue is only exact while the values stay unique.
         */
        private val map = values().associateBy(ServiceProvider::value)
        /**
         * An unknown value, for example 11, is not in the map and throws IllegalArgumentException
         * rather than returning null.
         */
        fun fromValue(type: Int): ServiceProvider = map[type] ?: throw IllegalArgumentException()

        /**
         * Providers that can take a new config: every multi config provider, and single config
         * providers that have no config yet. Ordered by displayText
         */
        fun getAvailableProviders(context: Context, repo: CloudServiceRepo): List<ServiceProvider> {
            return values().filter {
                // && binds tighter than ||, so DROPBOX with one stored config fails the first
                // branch and is excluded, while FTP passes whatever its count.
                it.allowedByApiLevel() && (!it.supportsMultiConfig() && repo.countConfigs(it) == 0 || it.supportsMultiConfig())
            }.sortedWith(displayTextComparator(context))
        }

        private fun displayTextComparator(context: Context): Comparator<ServiceProvider> {
            // Sorting uses the label, which for EMAIL and LOCAL comes from string resources, so
            // the order can change with the device language.
            return compareBy { serviceProvider: ServiceProvider ->
                serviceProvider.displayText(context)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : CloudClient> createClient(applicationContext: Context, config: ServiceConfig): T {
        // The when has no else, so adding an entry forces a branch here. A config of the wrong
        // subclass throws ClassCastException, and the cast to T is unchecked, so a wrong T fails
        // only where the result is used.
        return when (this) {
            GOOGLE_DRIVE -> GoogleDriveCloudClient(applicationContext, config as GoogleDriveConfig)
            ONE_DRIVE -> OneDriveCloudClient(applicationContext, config as OneDriveConfig)
            FTP -> FtpCloudClient(applicationContext, config as FTPConfig)
            SFTP -> SftpCloudClient(applicationContext, config as SFTPConfig)
            WEB_DAV -> WebDavCloudClient(applicationContext, config as WebDAVConfig)
            EMAIL -> EmailCloudClient(applicationContext, config as EMAILConfig)
            WEB_HOOK -> WebhookCloudClient(applicationContext, config as WebhookConfig)
            LOCAL -> LocalCloudClient(applicationContext, config as LocalConfig)
            DROPBOX -> DropboxCloudClient(applicationContext, config as DropBoxConfig)
            BOX -> BoxCloudClient(applicationContext, config as BoxConfig)
            OPEN_AI_WHISPER -> OpenAiWhisperCloudClient(applicationContext, config as OpenAiWhisperConfig)
        } as T
    }

    /**
     * Whether this provider can be used on the running API level; currently every provider can
     */
    fun allowedByApiLevel(): Boolean {
        return true
    }

    /**
     * Takes context for string resources.
     */
    fun displayText(context: Context): String {
        return when (this) {
            EMAIL -> context.getString(R.string.cloud2_service_email)
            GOOGLE_DRIVE -> "Google Drive" + "\u2122"
            ONE_DRIVE -> "OneDrive/Business"
            FTP -> "FTP/FTPS"
            SFTP -> "SFTP"
            WEB_DAV -> "WebDAV"
            WEB_HOOK -> "WebHook"
            LOCAL -> context.getString(R.string.cloud2_service_device_storage)
            DROPBOX -> "Dropbox"
            BOX -> "Box"
            // format fills the two %s slots in order, giving "Open AI (" plus the localized
            // whisper string plus ")".
            OPEN_AI_WHISPER -> "%s (%s)".format("Open AI", context.getString(R.string.whisper))
        }
    }

    /**
     * Some services require only single config. ex. Google Drive, Dropbox, Onedrive and Box
     */
    fun supportsMultiConfig(): Boolean {
        // Every entry must appear in one group, because the when has no else. The answer decides
        // whether getAvailableProviders hides a provider once it has a config.
        return when (this) {
            EMAIL,
            FTP,
            SFTP,
            WEB_DAV,
            WEB_HOOK,
            LOCAL,
            OPEN_AI_WHISPER ->
                true

            GOOGLE_DRIVE,
            DROPBOX,
            ONE_DRIVE,
            BOX ->
                false
        }
    }

}
