package com.ixvevex.cloud2.client.email.smtp

/** The SMTP presets of the e-mail config's spinner; DummySMTP is the spinner's "select" entry. */
class DummySMTP(override val displayName: String = "") : SMTPConfig() {
    override val id = ID.DUMMY_FOR_UI
    override val smtpServer = ""
    override val encryption = SMTPEncryption.PLAIN
    override val useOAuth = false
    override val smtpPort = ""
    override val maximumAttachmentSizeInMB = 0
    override val acceptAllCerts = false
}

abstract class PresetSMTP(
    override val displayName: String,
    override val id: ID,
    override val smtpServer: String,
    override val maximumAttachmentSizeInMB: Int
) : SMTPConfig() {
    override val encryption = SMTPEncryption.SSL_TLS
    override val useOAuth = false
    override val smtpPort = PORT_465
    override val acceptAllCerts = false
}

class AppleSMTP : PresetSMTP("Apple", ID.APPLE, "smtp.mail.me.com", 20) {
    override val encryption = SMTPEncryption.STARTTSL
    override val smtpPort = PORT_587
}

class GmailSMTP : PresetSMTP("Gmail", ID.GMAIL, "smtp.gmail.com", 25)

class GmxSMTP : PresetSMTP("GMX", ID.GMX, "mail.gmx.net", 50)

class HotmailSMTP : PresetSMTP("Hotmail", ID.HOTMAIL, "smtp-mail.outlook.com", 20) {
    override val encryption = SMTPEncryption.STARTTSL
    override val smtpPort = PORT_587
}

class MailRuSMTP : PresetSMTP("Mail.ru", ID.MAILRU, "smtp.mail.ru", 25)

class YahooSMTP : PresetSMTP("Yahoo", ID.YAHOO, "smtp.mail.yahoo.com", 25)

class YandexSMTP : PresetSMTP("Yandex", ID.YANDEX, "smtp.yandex.com", 25)
