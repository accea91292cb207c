package com.ixvevex.cloud;

import android.text.TextUtils;

/** The Gmail sending's settings: the picked Google account, its OAuth2 token, the message and the last result. */
public class GmailCredentials {
    /** The OAuth2 scope that lets a token send mail over Gmail's SMTP. */
    public final String scope = "https://mail.google.com/";
    public String accountName;
    public String token;
    public String host;
    public String toAddress;
    public String subject;
    public String body;
    public EmailResult.ResultCode status;
    public String lastResult;

    public boolean hasAccount() {
        return !TextUtils.isEmpty(accountName);
    }

    @Override
    public String toString() {
        return "GmailCredentials{account=" + accountName + ", token=" + (token != null) + ", to=" + toAddress + "}";
    }
}
