package com.pelrofen.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS calls to the SDK's services, and the licence check that InitEngine runs.
 */
public abstract class BaseApiClient
{
  /**
   * A system property that, when set, points every service at that address instead, such as the
   * stand-in server on this machine ("https://localhost:PORT").
   */
  public static final String API_HOST_PROPERTY = "pelrofen.api.host";
  // Services indexed by API type: card updates, precise recognition, SDK updates, licences.
  private static final String[] APILIST = { "https://dm.examplecorp.example", "https://bcrs.examplecorp.example/bcr", "https://update.examplecorp.example", "https://license.examplecorp.example" };

  public interface ResponseHandler
  {
    void onResponseOk(HttpsURLConnection connection, int responseCode)
      throws ApiException;
  }

  public String getAPI(int apiType)
  {
    return System.getProperty(API_HOST_PROPERTY, APILIST[apiType]);
  }

  protected final void operation(String path, ResponseHandler handler, int apiType)
    throws ApiException
  {
    operation(path, handler, apiType, 0, null);
  }

  /**
   * Sends a request to getAPI(apiType) + path, or to path itself for apiType -1, and hands an OK
   * answer to the handler; any other answer throws. timeout is in ms, 0 for none. With an
   * uploadPath the request is a POST whose body is that file.
   */
  protected final void operation(String path, ResponseHandler handler, int apiType, int timeout, String uploadPath)
    throws ApiException
  {
    HttpsURLConnection connection = null;
    try
    {
      connection = (HttpsURLConnection)new URL(apiType == -1 ? path : getAPI(apiType) + path).openConnection();
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      if (uploadPath != null)
      {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/jpeg");
        OutputStream outputStream = connection.getOutputStream();
        Files.copy(new File(uploadPath).toPath(), outputStream);
        outputStream.close();
      }
      int responseCode = connection.getResponseCode();
      if (responseCode != HttpsURLConnection.HTTP_OK)
        throw new ApiException(responseCode, connection.getResponseMessage());
      handler.onResponseOk(connection, responseCode);
    }
    catch (IOException ioException)
    {
      throw new ApiException(0, ioException.getMessage());
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  /**
   * The licence check: asks the licence server whether appKey holds for this app's package on
   * this device. Answers SDK_INIT_OK (0) when it does, SDK_INIT_KEY_ERROR (-1) when the server
   * refuses the key, and SDK_INIT_ERROR_INITIALIZE (-9) when no verdict comes.
   */
  protected int initIDCardScan(Context context, String appKey, String engineParam, String optionalEngineParam, String vendorId)
  {
    try
    {
      String query = "/auth?key=" + URLEncoder.encode(appKey, "utf-8") + "&pkg=" + URLEncoder.encode(context.getPackageName(), "utf-8") + "&device=" + URLEncoder.encode(new SettingsStore(context).getDeviceId(context), "utf-8") + "&vendor_id=" + URLEncoder.encode(vendorId, "utf-8");
      operation(query, new ResponseHandler()
      {
        @Override
        public void onResponseOk(HttpsURLConnection connection, int responseCode)
        {
        }
      }
      , 3);
      return 0;
    }
    catch (ApiException apiException)
    {
      return apiException.getCode() == HttpsURLConnection.HTTP_FORBIDDEN ? -1 : -9;
    }
    catch (UnsupportedEncodingException encodingException)
    {
      return -9;
    }
  }

  /**
   * The middle 16 of the 32 hex digits of the MD5 of text.
   */
  protected String toMD516(String text)
  {
    try
    {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b & 0xff));
      return hex.substring(8, 24);
    }
    catch (NoSuchAlgorithmException algorithmException)
    {
      throw new IllegalStateException(algorithmException);
    }
  }
}
