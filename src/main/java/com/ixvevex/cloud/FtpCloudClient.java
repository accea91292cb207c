package com.ixvevex.cloud;

import android.content.Context;
import android.text.TextUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Uploads to the FTP server of the settings through commons-net: plain FTP, FTPS (implicit TLS) or
 * FTPES (explicit TLS). The address is a URL such as ftp://host:port; the port defaults to the
 * protocol's. A refused login reports MISCONFIGURED, a network failure FAIL.
 */
public class FtpCloudClient {
    private final FtpConfig config;
    private final String folder;
    private FTPClient client;

    public FtpCloudClient(Context context, String defaultFolder, String cloudFolder) {
        this(CloudConfigManager.getFtpConfig(), defaultFolder, cloudFolder);
    }

    public FtpCloudClient(FtpConfig config, String defaultFolder, String cloudFolder) {
        this.config = config;
        this.folder = new FolderNameHelper(TextUtils.isEmpty(cloudFolder) ? defaultFolder : cloudFolder).getFolderName();
    }

    public EmailResult.ResultCode checkSetup() {
        if (!config.isConfigured() || host() == null) {
            return EmailResult.ResultCode.MISCONFIGURED;
        }
        return EmailResult.ResultCode.SUCCESS;
    }

    private String host() {
        try {
            return new URI(config.serverAddress.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    public EmailResult.ResultCode connect() {
        if (checkSetup() != EmailResult.ResultCode.SUCCESS) {
            return EmailResult.ResultCode.MISCONFIGURED;
        }
        boolean implicit = "FTPS".equals(config.protocol);
        boolean secure = implicit || "FTPES".equals(config.protocol);
        client = secure ? new FTPSClient(implicit) : new FTPClient();
        client.setConnectTimeout(15000);
        client.setDefaultTimeout(30000);
        try {
            int port = URI.create(config.serverAddress.trim()).getPort();
            client.connect(host(), port > 0 ? port : (implicit ? 990 : 21));
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                disconnect();
                return EmailResult.ResultCode.FAIL;
            }
            if (!client.login(config.username, config.password)) {
                disconnect();
                return EmailResult.ResultCode.MISCONFIGURED;
            }
            if (secure) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            return EmailResult.ResultCode.SUCCESS;
        } catch (IOException e) {
            disconnect();
            return EmailResult.ResultCode.FAIL;
        }
    }

    /** Enters the cloud folder, making each missing part of it. */
    public boolean changeFolder() {
        try {
            for (String part : folder.split("/")) {
                if (!client.changeWorkingDirectory(part) && !(client.makeDirectory(part) && client.changeWorkingDirectory(part))) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public EmailResult upload(CloudFile file) {
        EmailResult result = new EmailResult();
        try (InputStream in = new FileInputStream(file.getFile())) {
            boolean stored = client.storeFile(file.getRemoteName(), in);
            result.setResultCode(stored ? EmailResult.ResultCode.SUCCESS : EmailResult.ResultCode.FAIL);
            result.setResultData(client.getReplyString());
        } catch (IOException e) {
            result.setResultCode(EmailResult.ResultCode.FAIL);
            result.setResultData(String.valueOf(e.getMessage()));
        }
        return result;
    }

    public void delete(String filename) {
        try {
            client.deleteFile(folder + "/" + filename);
        } catch (IOException ignored) {
        }
    }

    /** Deletes the files in the cloud folder. */
    public void deleteAll() {
        try {
            FTPFile[] files = client.listFiles(folder);
            for (FTPFile file : files) {
                if (file.isFile()) {
                    client.deleteFile(folder + "/" + file.getName());
                }
            }
        } catch (IOException ignored) {
        }
    }

    public void disconnect() {
        try {
            if (client != null && client.isConnected()) {
                client.logout();
                client.disconnect();
            }
        } catch (IOException ignored) {
        }
    }
}
