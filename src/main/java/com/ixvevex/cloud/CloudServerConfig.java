package com.ixvevex.cloud;

/** What the settings screens show of one server: the summary under its header and its parts. */
public class CloudServerConfig {
    public String summary;
    public String description;
    public String url;
    public String username;
    public String serverAddress;
}
