package com.ixvevex.cloud;

import java.util.Arrays;
import java.util.List;

/** A mail provider the automatic e-mail can send through: its SMTP server and its address domains. */
public class MailService {
    private final String name;
    private final String host;
    private final List<String> domains;

    public MailService(String name, String host, String... domains) {
        this.name = name;
        this.host = host;
        this.domains = Arrays.asList(domains);
    }

    public String getName() {
        return name;
    }

    /** The SMTP server as host:port. */
    public String getHost() {
        return host;
    }

    public boolean serves(String domain) {
        return domains.contains(domain);
    }
}
