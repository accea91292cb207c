package com.ixvevex.cloud2.config;

import unnamed.JsonAdapter;
import unnamed.JsonDataException;
import unnamed.JsonReader;
import unnamed.JsonWriter;
import unnamed.Metadata;
import unnamed.Moshi;
import unnamed.SetsKt;

@Metadata(bv = {1, 0, 3}, d1 = "\0D\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000b\n\0\n\u0002\u0010\t\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\u0018\u00002\b\u0012\u0004\u0012\u00020\u00020\u0001B\r\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u00a2\u0006\u0002\u0010\u0005J\u0010\u0010\u000e\u001a\u00020\u00022\u0006\u0010\u000f\u001a\u00020\u0010H\u0016J\u001a\u0010\u0011\u001a\u00020\u00122\u0006\u0010\u0013\u001a\u00020\u00142\b\u0010\u0015\u001a\u0004\u0018\u00010\u0002H\u0016J\b\u0010\u0016\u001a\u00020\rH\u0016R\u0014\u0010\u0006\u001a\b\u0012\u0004\u0012\u00020\u00070\u0001X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0014\u0010\b\u001a\b\u0012\u0004\u0012\u00020\t0\u0001X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\u000bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u0014\u0010\f\u001a\b\u0012\u0004\u0012\u00020\r0\u0001X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0017", d2 = {"Lcom/ixvevex/cloud2/config/WebHookConfigJsonAdapter;", "Lcom/squareup/moshi/JsonAdapter;", "Lcom/ixvevex/cloud2/config/WebHookConfig;", "moshi", "Lcom/squareup/moshi/Moshi;", "(Lcom/squareup/moshi/Moshi;)V", "booleanAdapter", "", "longAdapter", "", "options", "Lcom/squareup/moshi/JsonReader$Options;", "stringAdapter", "", "fromJson", "reader", "Lcom/squareup/moshi/JsonReader;", "toJson", "", "writer", "Lcom/squareup/moshi/JsonWriter;", "value", "toString", "CLOUDRESOURCES_release"}, k = 1, mv = {1, 1, 13})
public final class WebHookConfigJsonAdapter
  extends JsonAdapter<WebHookConfig> {
  public JsonAdapter<Boolean> booleanAdapter;
  
  public JsonAdapter<Long> longAdapter;
  
  public JsonReader.Options options;
  
  public JsonAdapter<String> stringAdapter;
  
  public WebHookConfigJsonAdapter(Moshi moshi)
  {
    this.options = JsonReader.Options.of("username", "password", "serverUrl", "networkWiFiOnly", "cloudDelete", "maximumFileSize", "userAgent", "postFile", "autoDisconnect");
    this.stringAdapter = moshi.adapter(String.class, SetsKt.emptySet(), "username");
    this.booleanAdapter = moshi.adapter(Boolean.TYPE, SetsKt.emptySet(), "networkWiFiOnly");
    this.longAdapter = moshi.adapter(Long.TYPE, SetsKt.emptySet(), "maximumFileSize");
  }
  
  @Override
  public WebHookConfig fromJson(JsonReader reader)
  {
    reader.beginObject();
    Boolean networkWiFiOnly = null;
    Boolean cloudDelete = null;
    String username = null;
    String password = null;
    String serverUrl = null;
    Boolean postFile = null;
    String userAgent = null;
    Long maximumFileSize = null;
    Boolean autoDisconnect = null;
    while (reader.hasNext())
    {
      switch (reader.selectName(this.options))
      {
      case -1: 
        reader.skipName();
        reader.skipValue();
        break;
      case 0: 
        username = this.stringAdapter.fromJson(reader);
        if (username == null) {
          throw new JsonDataException("Non-null value 'username' was null at " + reader.getPath());
        }
        break;
      case 1: 
        password = this.stringAdapter.fromJson(reader);
        if (password == null) {
          throw new JsonDataException("Non-null value 'password' was null at " + reader.getPath());
        }
        break;
      case 2: 
        serverUrl = this.stringAdapter.fromJson(reader);
        if (serverUrl == null) {
          throw new JsonDataException("Non-null value 'serverUrl' was null at " + reader.getPath());
        }
        break;
      case 3: 
      {
        Boolean value = this.booleanAdapter.fromJson(reader);
        if (value == null) {
          throw new JsonDataException("Non-null value 'networkWiFiOnly' was null at " + reader.getPath());
        }
        networkWiFiOnly = value.booleanValue();
        break;
      }
      case 4: 
      {
        Boolean value = this.booleanAdapter.fromJson(reader);
        if (value == null) {
          throw new JsonDataException("Non-null value 'cloudDelete' was null at " + reader.getPath());
        }
        cloudDelete = value.booleanValue();
        break;
      }
      case 5: 
      {
        Long value = this.longAdapter.fromJson(reader);
        if (value == null) {
          throw new JsonDataException("Non-null value 'maximumFileSize' was null at " + reader.getPath());
        }
        maximumFileSize = value.longValue();
        break;
      }
      case 6: 
        userAgent = this.stringAdapter.fromJson(reader);
        if (userAgent == null) {
          throw new JsonDataException("Non-null value 'userAgent' was null at " + reader.getPath());
        }
        break;
      case 7: 
      {
        Boolean value = this.booleanAdapter.fromJson(reader);
        if (value == null) {
          throw new JsonDataException("Non-null value 'postFile' was null at " + reader.getPath());
        }
        postFile = value.booleanValue();
        break;
      }
      case 8: 
      {
        Boolean value = this.booleanAdapter.fromJson(reader);
        if (value == null) {
          throw new JsonDataException("Non-null value 'autoDisconnect' was null at " + reader.getPath());
        }
        autoDisconnect = value.booleanValue();
        break;
      }
      default: 
        break;
      }
    }
    reader.endObject();
    if (username == null) {
      throw new JsonDataException("Required property 'username' missing at " + reader.getPath());
    }
    if (password == null) {
      throw new JsonDataException("Required property 'password' missing at " + reader.getPath());
    }
    if (serverUrl == null) {
      throw new JsonDataException("Required property 'serverUrl' missing at " + reader.getPath());
    }
    if (networkWiFiOnly == null) {
      throw new JsonDataException("Required property 'networkWiFiOnly' missing at " + reader.getPath());
    }
    boolean networkWiFiOnlyValue = networkWiFiOnly.booleanValue();
    if (cloudDelete == null) {
      throw new JsonDataException("Required property 'cloudDelete' missing at " + reader.getPath());
    }
    boolean cloudDeleteValue = cloudDelete.booleanValue();
    if (userAgent == null) {
      throw new JsonDataException("Required property 'userAgent' missing at " + reader.getPath());
    }
    if (postFile == null) {
      throw new JsonDataException("Required property 'postFile' missing at " + reader.getPath());
    }
    boolean postFileValue = postFile.booleanValue();
    // Optional properties keep the data class defaults when absent from the JSON
    WebHookConfig result = new WebHookConfig(username, password, serverUrl, networkWiFiOnlyValue, cloudDeleteValue, 0L, userAgent, postFileValue, false, 288, null);
    return WebHookConfig.copy$default(result, null, null, null, false, false, maximumFileSize != null ? maximumFileSize.longValue() : result.getMaximumFileSize(), null, false, autoDisconnect != null ? autoDisconnect.booleanValue() : result.getAutoDisconnect(), 223, null);
  }
  
  @Override
  public void toJson(JsonWriter writer, WebHookConfig value)
  {
    if (value == null) {
      throw new NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.");
    }
    writer.beginObject();
    writer.name("username");
    this.stringAdapter.toJson(writer, value.getUsername());
    writer.name("password");
    this.stringAdapter.toJson(writer, value.getPassword());
    writer.name("serverUrl");
    this.stringAdapter.toJson(writer, value.getServerUrl());
    writer.name("networkWiFiOnly");
    this.booleanAdapter.toJson(writer, Boolean.valueOf(value.getNetworkWiFiOnly()));
    writer.name("cloudDelete");
    this.booleanAdapter.toJson(writer, Boolean.valueOf(value.getCloudDelete()));
    writer.name("maximumFileSize");
    this.longAdapter.toJson(writer, Long.valueOf(value.getMaximumFileSize()));
    writer.name("userAgent");
    this.stringAdapter.toJson(writer, value.getUserAgent());
    writer.name("postFile");
    this.booleanAdapter.toJson(writer, Boolean.valueOf(value.getPostFile()));
    writer.name("autoDisconnect");
    this.booleanAdapter.toJson(writer, Boolean.valueOf(value.getAutoDisconnect()));
    writer.endObject();
  }
  
  @Override
  public String toString()
  {
    return "GeneratedJsonAdapter(WebHookConfig)";
  }
}
