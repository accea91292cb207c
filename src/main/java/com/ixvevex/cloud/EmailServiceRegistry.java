package com.ixvevex.cloud;

import android.text.TextUtils;

import com.ixvevex.asr.R;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The mail providers the automatic e-mail can send through, and the sending itself: SMTP with the
 * sender's login (STARTTLS where the server offers it), to the recipient of the settings or else to
 * the sender, with the recording attached.
 */
public class EmailServiceRegistry {
    private static final MailService[] SERVICES = {
            new MailService("gmail", "smtp.gmail.com:587", "gmail.com", "googlemail.com"),
            new MailService("hotmail", "smtp-mail.outlook.com:587", "hotmail.com", "outlook.com", "live.com", "msn.com"),
            new MailService("yandex", "smtp.yandex.com:587", "yandex.com", "yandex.ru", "ya.ru"),
    };

    /** The e-mail header's summary while sending is off: the providers it supports. */
    public static String getDefaultSummary() {
        return CloudConfigManager.getContext().getString(R.string.cloud_auto_email_services);
    }

    /** The provider of an address, by its domain; null for any other. */
    public static MailService findMailService(String email) {
        String domain = email == null ? "" : email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ENGLISH);
        for (MailService service : SERVICES) {
            if (service.serves(domain)) {
                return service;
            }
        }
        return null;
    }

    /** Sends one message; a refused login is MISCONFIGURED, other failures FAIL, with the server's words as the result's data. */
    public static EmailResult send(String host, String user, String password, String subject, String body, File file, String displayName) {
        String to = AppPreferences.getInstance(CloudConfigManager.getContext()).getString(AppPreferences.CloudPreferenceKeys.SMTP_TO, "");
        return send(host, user, password, false, user, TextUtils.isEmpty(to) ? user : to, subject, body, file, displayName);
    }

    /**
     * Sends one message through Gmail from the picked account with its OAuth2 access token in place
     * of the password (SASL XOAUTH2), to the recipient of the settings or else to the account itself.
     */
    public static EmailResult sendWithToken(GmailCredentials credentials, String subject, String body, File file, String displayName) {
        String to = TextUtils.isEmpty(credentials.toAddress) ? credentials.accountName : credentials.toAddress;
        return send(credentials.host, credentials.accountName, credentials.token, true, credentials.accountName, to, subject, body, file, displayName);
    }

    public static EmailResult send(String host, String user, String password, boolean oauth, String from, String to, String subject, String body, File file, String displayName) {
        EmailResult result = new EmailResult();
        String[] server = host.split(":");
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server[0]);
        properties.put("mail.smtp.port", server.length > 1 ? server[1] : "587");
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.connectiontimeout", "15000");
        properties.put("mail.smtp.timeout", "60000");
        if (oauth) {
            properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        }
        Session session = Session.getInstance(properties, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            MimeMultipart content = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body == null ? "" : body);
            content.addBodyPart(text);
            if (file != null) {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(file);
                attachment.setFileName(displayName == null ? file.getName() : displayName);
                content.addBodyPart(attachment);
            }
            message.setContent(content);
            Transport.send(message);
            result.setResultCode(EmailResult.ResultCode.SUCCESS);
        } catch (AuthenticationFailedException e) {
            result.setResultCode(EmailResult.ResultCode.MISCONFIGURED);
            result.setResultData(String.valueOf(e.getMessage()));
        } catch (MessagingException | java.io.IOException e) {
            result.setResultCode(EmailResult.ResultCode.FAIL);
            result.setResultData(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
