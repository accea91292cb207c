/*
 * Holds the saved settings for a speech-to-text provider: the account fields inherited from
 * ServiceConfig, plus a language code, a response type, a model and an attachment size cap. Every
 * field has a default, so an empty config can be built. Moshi serialises it through a generated
 * adapter, and the fields marked ignore stay out of the JSON. getSupportedLanguages supplies the
 * choices a language picker can offer. isFileSupported gates files by the extension found for
 * their MIME type, and validate reports usability from the password alone.
 */
package com.ixvevex.cloud2.config

import android.content.Context

import androidx.annotation.Keep

import com.ixvevex.cloud2.client.openai.TranscriptionResponseTypes
import com.ixvevex.cloud2.client.openai.WhisperModels
import com.ixvevex.cloud2.model.CloudItem
import com.ixvevex.cloud2.model.ServiceProvider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.ixvevex.cloud2.model.Language
import com.ixvevex.asr.debug.Logger
import com.ixvevex.cloud2.model.MimeTypes
import com.ixvevex.cloud2.MoshiProvider
import com.ixvevex.asr.R

@Keep
@JsonClass(generateAdapter = true)
data class OpenAiWhisperConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.OPEN_AI_WHISPER,
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String = "",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",
    var iso639_1_languageCode: String = "",
    val transcriptionResponseType: TranscriptionResponseTypes = TranscriptionResponseTypes.VERBOSE_JSON,
    val whisperModel: WhisperModels = WhisperModels.WHISPER_1,
    val maximumAttachmentSizeInMB: Int = 25
) : ServiceConfig() {

    /**
     * Marked ignore so the tag never becomes a JSON property when the config is saved.
     */
    @Json(ignore = true)
    private val logTag = "OpenAiWhisperConfig"

    /**
     * isFileSupported matches against these by exact, case-sensitive equality, so an extension
     * given as "MP3" or ".mp3" would not count as supported.
     */
    @Json(ignore = true)
    val supportedExtensions = listOf("mp3", "mp4", "m4a", "wav")

    /**
     * Builds a fresh list on every call and needs a Context only to read the localised label of
     * the default entry. The default entry comes first, followed by the languages in alphabetical
     * order of their English names, each carrying a two-letter code and its native name.
     */
    fun getSupportedLanguages(context: Context): List<Language> {
        // The default entry has an empty code, so choosing it stores "" in iso639_1_languageCode.
        // That is the same value the field starts with, so an untouched config and an explicit
        // default choice cannot be told apart.
        val defaultLanguage = Language(context.getString(R.string.default_value), "", context.getString(R.string.default_value))
        val afrikaans = Language("Afrikaans", "af", "Afrikaans")
        val arabic = Language("Arabic", "ar", "العربية")
        val armenian = Language("Armenian", "hy", "Հայերեն")
        val azerbaijani = Language("Azerbaijani", "az", "Azərbaycanca")
        val belarusian = Language("Belarusian", "be", "Беларуская")
        val bosnian = Language("Bosnian", "bs", "Bosanski")
        val bulgarian = Language("Bulgarian", "bg", "български")
        val catalan = Language("Catalan", "ca", "Català")
        val chinese = Language("Chinese", "zh", "中文")
        val croatian = Language("Croatian", "hr", "Hrvatski")
        val czech = Language("Czech", "cs", "Čeština")
        val danish = Language("Danish", "da", "Dansk")
        val dutch = Language("Dutch", "nl", "Nederlands")
        val english = Language("English", "en", "English")
        val estonian = Language("Estonian", "et", "Eesti")
        val finnish = Language("Finnish", "fi", "Suomi")
        val french = Language("French", "fr", "Français")
        val galician = Language("Galician", "gl", "Galego")
        val german = Language("German", "de", "Deutsch")
        val greek = Language("Greek", "el", "Ελληνικά")
        val hebrew = Language("Hebrew", "he", "עִבְרִית")
        val hindi = Language("Hindi", "hi", "हिन्दी")
        val hungarian = Language("Hungarian", "hu", "Magyar")
        val icelandic = Language("Icelandic", "is", "Íslenska")
        val indonesian = Language("Indonesian", "id", "Bahasa Indonesia")
        val italian = Language("Italian", "it", "Italiano")
        val japanese = Language("Japanese", "ja", "日本語")
        val kannada = Language("Kannada", "kn", "ಕನ್ನಡ")
        val khmer = Language("Khmer", "km", "ភាសាខ្មែរ")
        val korean = Language("Korean", "ko", "한국어")
        val latvian = Language("Latvian", "lv", "Latviešu")
        val lithuanian = Language("Lithuanian", "lt", "Lietuvių")
        val macedonian = Language("Macedonian", "mk", "Македонски")
        val malay = Language("Malay", "ms", "Bahasa Melayu")
        val maori = Language("Maori", "mi", "Māori")
        val marathi = Language("Marathi", "mr", "मराठी")
        val nepali = Language("Nepali", "ne", "नेपाली")
        val norwegian = Language("Norwegian", "no", "Norsk")
        val persian = Language("Persian", "fa", "فارسی")
        val polish = Language("Polish", "pl", "Polski")
        val portuguese = Language("Portuguese", "pt", "Português")
        val romanian = Language("Romanian", "ro", "Română")
        val russian = Language("Russian", "ru", "Русский")
        val serbian = Language("Serbian", "sr", "Српски")
        val slovak = Language("Slovak", "sk", "Slovenčina")
        val slovenian = Language("Slovenian", "sl", "Slovenščina")
        val spanish = Language("Spanish", "es", "Español")
        val swahili = Language("Swahili", "sw", "Kiswahili")
        val swedish = Language("Swedish", "sv", "Svenska")
        val tagalog = Language("Tagalog", "tl", "Tagalog")
        val tamil = Language("Tamil", "ta", "தமிழ்")
        val thai = Language("Thai", "th", "ไทย")
        val turkish = Language("Turkish", "tr", "Türkçe")
        val ukrainian = Language("Ukrainian", "uk", "Українська")
        val urdu = Language("Urdu", "ur", "اردو")
        val vietnamese = Language("Vietnamese", "vi", "Tiếng Việt")
        val welsh = Language("Welsh", "cy", "Cymraeg")

        return listOf(
            defaultLanguage,
            afrikaans,
            arabic,
            armenian,
            azerbaijani,
            belarusian,
            bosnian,
            bulgarian,
            catalan,
            chinese,
            croatian,
            czech,
            danish,
            dutch,
            english,
            estonian,
            finnish,
            french,
            galician,
            german,
            greek,
            hebrew,
            hindi,
            hungarian,
            icelandic,
            indonesian,
            italian,
            japanese,
            kannada,
            khmer,
            korean,
            latvian,
            lithuanian,
            macedonian,
            malay,
            maori,
            marathi,
            nepali,
            norwegian,
            persian,
            polish,
            portuguese,
            romanian,
            russian,
            serbian,
            slovak,
            slovenian,
            spanish,
            swahili,
            swedish,
            tagalog,
            tamil,
            thai,
            turkish,
            ukrainian,
            urdu,
            vietnamese,
            welsh
        )
    }

    /**
     * Maps the item's MIME type to an extension and checks whether that extension is in
     * supportedExtensions. For example, if the lookup yields "wav" the result is true, and if it
     * yields "ogg" the result is false.
     */
    fun isFileSupported(cloudItem: CloudItem): Boolean {
        val extension = MimeTypes.extensionFor(cloudItem.mime)
        val isSupported = supportedExtensions.contains(extension)
        // The check runs before the message is built, so the string with the whole cloudItem is
        // only formatted when logging is enabled.
        if (Logger.isLoggable()) {
            Logger.log(logTag, "isFileSupported() -> extension: $extension, isSupported: $isSupported, cloudItem: $cloudItem")
        }
        return isSupported
    }

    /**
     * Serialises with the adapter for this exact class, so both the inherited fields and the
     * fields declared here are written. Fields marked ignore are left out.
     */
    override fun toJson(): String = MoshiProvider.provideMoshi().adapter(OpenAiWhisperConfig::class.java).toJson(this)

    /**
     * Only the password is checked, so an empty username or serverUrl still passes. A config built
     * with all defaults returns false because its password is "".
     */
    override fun validate(): Boolean = password.isNotEmpty()
}
