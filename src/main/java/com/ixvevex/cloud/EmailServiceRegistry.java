package com.ixvevex.cloud;

import com.ixvevex.asr.R;

/** The mail providers the automatic e-mail can send through. */
public class EmailServiceRegistry {

    /** The e-mail header's summary while sending is off: the providers it supports. */
    public static String getDefaultSummary() {
        return CloudConfigManager.getContext().getString(R.string.cloud_auto_email_services);
    }
}
