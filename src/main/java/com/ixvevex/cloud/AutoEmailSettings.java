package com.ixvevex.cloud;

import android.text.TextUtils;

/** The automatic e-mail's settings: the sender's account and server, the message and the last result. */
public class AutoEmailSettings {
    public String host;
    public String username;
    public String password;
    public String subjectTemplate;
    public String bodyTemplate;
    public String email;
    public String to;
    public String subject;
    public String message;
    public EmailResult.ResultCode lastResult;
    public String lastResultMessage;

    /** An account at a known provider, with its password. */
    public boolean isConfigured() {
        return host != null && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }
}
