package com.pelrofen.sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelrofen.common.ApiException;
import com.pelrofen.common.BaseApiClient;
import com.pelrofen.common.SettingsStore;
import com.pelrofen.nativelib.BCREngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BCRSDK extends BaseApiClient
{
  public static final int BCR_CANCELED_BY_USER = -11;
  public static final int BCR_ERROR_BADINPUTDATA = -10;
  public static final int BCR_ERROR_ILLEGAL_POINT_OR_RECT = -6;
  public static final int BCR_ERROR_MEMORY_ALIGHMENT = -2;
  public static final int BCR_ERROR_MEMORY_ALLOCATION = -3;
  public static final int BCR_ERROR_MEMORY_POINTER = -1;
  public static final int BCR_LANGUAGE_CONFICT = -90;
  public static final int BCR_LANGUAGE_NOT_SUPPORTED = -100;
  public static final int BCR_LIGHT_TOO_WEAK = -5;
  public static final int BCR_LOSE_FOCUS = -4;
  public static final int BCR_NOT_RECOGNIZABLE = -7;
  public static final int BCR_NO_TEXT_LINE_IN_PAGE = -8;
  public static final int ISLangOpt_Chinese_Simp = 5;
  public static final int ISLangOpt_Chinese_Trad = 6;
  public static final int ISLangOpt_Danish = 46;
  public static final int ISLangOpt_Dutch = 47;
  public static final int ISLangOpt_English = 11;
  public static final int ISLangOpt_Finnish = 48;
  public static final int ISLangOpt_French = 49;
  public static final int ISLangOpt_German = 50;
  public static final int ISLangOpt_Hungarian = 61;
  public static final int ISLangOpt_Italian = 52;
  public static final int ISLangOpt_Japanese = 22;
  public static final int ISLangOpt_Korean = 23;
  public static final int ISLangOpt_Norwegian = 53;
  public static final int ISLangOpt_Portuguese = 54;
  public static final int ISLangOpt_Russia = 59;
  public static final int ISLangOpt_Spanish = 55;
  public static final int ISLangOpt_Swedish = 56;
  public static final String KEY_LAST_CHECK_UPDATE_TIME = "KEY_LAST_CHECK_UPDATE_TIME";
  public static final int REGION_CH = 0;
  public static final int REGION_EU = 3;
  public static final int REGION_JP = 1;
  public static final int REGION_OTHER = -1;
  public static final int REGION_US = 2;
  public static final int SDK_INIT_APP_CATCH_MAX = -6;
  public static final int SDK_INIT_APP_ERROR = -2;
  public static final int SDK_INIT_APP_PKG_ERROR = -4;
  public static final int SDK_INIT_APP_SIG_ERROR = -5;
  public static final int SDK_INIT_ERROR_INITIALIZE = -9;
  public static final int SDK_INIT_EXPIRE_ERROR = -3;
  public static final int SDK_INIT_KEY_ERROR = -1;
  public static final int SDK_INIT_OK = 0;
  public static final int TYPE_NO_REPORT = 0;
  public static final int TYPE_REPORT_AFTER_YEAR = 2;
  public static final int TYPE_REPORT_EVERY_TIME = 1;
  public static final int TYPE_REPORT_EVERY_WEEK = 3;
  public static final String VERSION = "1.0.10.20161110";
  public static final String sdkName = "CamCardSDK";
  /**
   * The singleton is created eagerly; the private constructor leaves getInstance as the only
   * access.
   */
  static BCRSDK sBCRSDK = new BCRSDK();
  public static int DETECT_YUV420SP = 0;
  public static int DETECT_RGB = 1;
  SettingsStore mSettingsStore;
  OnUpdateCallback mOnUpdateCallback;
  File mTmpDir;
  String vendorId = "ExampleCorp";
  String deviceId = null;
  int type_of_report = TYPE_NO_REPORT;
  // Recognition servers indexed by region code
  String[] BAPILIST = { "https://bcrs-cn.examplecorp.example/bcr", "https://bcrs-jp.examplecorp.example/bcr", "https://bcrs-us.examplecorp.example/bcr", "https://bcrs-eu.examplecorp.example/bcr" };
  /**
   * -1 means no regional override; 0..3 match the REGION_* constants and the BAPILIST order.
   */
  int currentRegionCode = REGION_OTHER;

  private BCRSDK()
  {
  }

  private ContactInfo[] QueryCardUpdates(ContactInfo[] cards)
    throws ApiException
  {
    // Results match the input cards by position and have the same length.
    final ContactInfo[] updatedCards = new ContactInfo[cards.length];
    operation("/dm/cardupdate", new BaseApiClient.ResponseHandler()
    {
      @Override
      public void onResponseOk(HttpsURLConnection connection, int responseCode)
        throws ApiException
      {
        String response;
        try
        {
          StringBuilder builder = new StringBuilder();
          BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          while (true)
          {
            int c = reader.read();
            if (c == -1)
              break;
            builder.append((char)c);
          }
          response = builder.toString();
        }
        catch (IOException ioException)
        {
          throw new ApiException(0, ioException.getMessage());
        }
        // An empty body is an error rather than an all-null array.
        if (response.equals(""))
          throw new ApiException(0, "decode no ret");
        String[] lines = response.split("\n");
        // Response lines map to cards by index. Extra lines are ignored, and missing ones leave
        // null slots.
        for (int i = 0; i < lines.length && i < updatedCards.length; i++)
        {
          try
          {
            JSONObject json = new JSONObject(lines[i]);
            updatedCards[i] = new ContactInfo();
            if (!json.isNull("source"))
              updatedCards[i].setBusinessCard(json.getString("source"));
            if (!json.isNull("target"))
              updatedCards[i].setContactInfo(json.getString("target"));
          }
          catch (JSONException jsonException)
          {
            // a malformed entry leaves its slot empty
          }
        }
      }
    }
    , 0);
    return updatedCards;
  }

  final void downloadFile(String url, final OutputStream outputStream)
    throws ApiException
  {
    operation(url, new BaseApiClient.ResponseHandler()
    {
      @Override
      public void onResponseOk(HttpsURLConnection connection, int responseCode)
        throws ApiException
      {
        try
        {
          InputStream inputStream = connection.getInputStream();
          byte[] buffer = new byte[4096];
          int count;
          // The output stream is written in 4 KB chunks and left open; the caller owns it and must
          // close it.
          while ((count = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, count);
          inputStream.close();
        }
        catch (IOException ioException)
        {
          throw new ApiException(0, ioException.getMessage());
        }
      }
    }
    , -1);
  }

  private String encrypt(String text)
  {
    return toMD516(text + "-SALT_PLACEHOLDER");
  }

  private int[] getImageSize(String path)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the image header is read, so no pixel buffer is allocated.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    return new int[] { options.outWidth, options.outHeight };
  }

  public static BCRSDK getInstance()
  {
    return sBCRSDK;
  }

  /**
   * Maps the default locale's country to a REGION_* code. US, JP and the listed countries are
   * matched; every other country, including CN, yields -1.
   */
  private int getRegionCode()
  {
    String country = Locale.getDefault().getCountry();
    // countries served by the EU server
    String[] euCountries = { "AT", "BE", "BG", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "NO", "IS", "LI" };
    if ("US".equalsIgnoreCase(country))
      return REGION_US;
    if ("JP".equalsIgnoreCase(country))
      return REGION_JP;
    for (int i = 0; i < euCountries.length; i++)
    {
      if (euCountries[i].equalsIgnoreCase(country))
        return REGION_EU;
    }
    return REGION_OTHER;
  }

  private void innerCheck(long installTime)
  {
    // 365 days in ms is 31,536,000,000, which is beyond int range; the 365L literal keeps the
    // whole product in long arithmetic.
    if (System.currentTimeMillis() > 365L * 24 * 60 * 60 * 1000 + installTime)
    {
      // InitTimes is incremented on every check once the year has passed.
      int initTimes = this.mSettingsStore.getValue("InitTimes", 0) + 1;
      this.mSettingsStore.setValue("InitTimes", initTimes);
      sendReport();
    }
  }

  final String queryPrecisedResult(String imagePath)
    throws ApiException
  {
    String timestamp = "" + System.currentTimeMillis() / 1000L;
    // The key is "<seconds>-<hash of seconds>". The hash depends only on the seconds value, so
    // calls within the same second send the same key.
    String key = timestamp + "-" + encrypt(timestamp);
    String query = "/BCR_VCF3?account=examplecorp&key=" + urlencode(key) + "&client_id=" + urlencode(this.deviceId) + "&client_app=" + urlencode(sdkName + "@" + VERSION) + "&vendor_id=" + urlencode(this.vendorId) + "&dps=1";
    final String[] result = new String[1];
    operation(query, new BaseApiClient.ResponseHandler()
    {
      @Override
      public void onResponseOk(HttpsURLConnection connection, int responseCode)
        throws ApiException
      {
        try
        {
          StringBuffer buffer = new StringBuffer();
          // nextLine drops line breaks, so the body is parsed as a single joined string; only line
          // breaks escaped inside JSON strings survive.
          Scanner scanner = new Scanner(new BufferedReader(new InputStreamReader(connection.getInputStream())));
          while (scanner.hasNextLine())
            buffer.append(scanner.nextLine());
          scanner.close();
          String response = buffer.toString();
          // An empty body or the literal text "null" leaves the result null instead of throwing.
          if ((response != null) && (!response.equals("")) && (!response.equals("null")))
          {
            // The vCard text is normalised from CRLF to LF, split on the eight-'@' separator,
            // stripped of the '@' left at either end of a part (an e-mail address keeps its own),
            // and rejoined with newlines. For example "A@@@@@@@@B@" gives "A" and "B@", which
            // becomes "A\nB".
            String[] parts = TextUtils.split(new JSONObject(response).getString("PELROFEN-VCF3-String").replaceAll("\r\n", "\n"), "@@@@@@@@");
            if ((parts != null) && (parts.length > 0))
            {
              String[] cleaned = new String[parts.length];
              for (int i = 0; i < cleaned.length; i++)
                cleaned[i] = parts[i].replaceAll("^@+|@+$", "");
              result[0] = TextUtils.join("\n", cleaned);
            }
          }
        }
        catch (IOException ioException)
        {
          throw new ApiException(0, ioException.getMessage());
        }
        catch (JSONException jsonException)
        {
          // an unparsable response leaves the result null
        }
      }
    }
    , 1, 3000, imagePath);
    return result[0];
  }

  final String[] querySDKUpdate()
    throws ApiException
  {
    String platform = "Android " + Build.VERSION.SDK_INT;
    String engineVersion = BCREngine.GetVersion();
    String product = sdkName + "_AD_" + this.vendorId.toUpperCase();
    String query = "/query_updates2?ID=" + urlencode(this.deviceId) + "&PL=" + urlencode(platform) + "&PV=" + engineVersion + "&P=" + urlencode(product) + "&VE=" + this.vendorId;
    // Index 0 holds the library update URL and index 1 the template update URL. Either is null
    // when its header is absent.
    final String[] updateUrls = new String[2];
    operation(query, new BaseApiClient.ResponseHandler()
    {
      @Override
      public void onResponseOk(HttpsURLConnection connection, int responseCode)
        throws ApiException
      {
        updateUrls[0] = connection.getHeaderField("X-IS-LIB-UPDATE-URL");
        updateUrls[1] = connection.getHeaderField("X-IS-SDK-TMPLT-UPDATE-URL");
      }
    }
    , 2);
    return updateUrls;
  }

  private String urlencode(String text)
  {
    try
    {
      return URLEncoder.encode(text, "utf-8");
    }
    catch (UnsupportedEncodingException encodingException)
    {
      encodingException.printStackTrace();
    }
    // Falls back to the unencoded text, although UTF-8 is always supported on Android.
    return text;
  }

  public String DecodeQRYUV(byte[] yuvData, int width, int height)
  {
    return BCREngine.DecodeQRYUV(yuvData, width, height);
  }

  public int[] DetectCardEdge(byte[] imageData, int width, int height)
  {
    int[] corners = new int[8];
    // A negative engine result is reported as null rather than as a partly filled array.
    if (BCREngine.DetectCardEdge(imageData, width, height, corners) < 0)
      return null;
    return corners;
  }

  public List DetectCardEdgeArray(byte[] imageData, int width, int height, int detectType)
  {
    // 80 ints leave room for ten groups of eight values. The list gets 8 * count values, so a
    // count of 2 gives 16.
    int[] corners = new int[80];
    Log.d("DetectCardEdge", "start");
    int count = BCREngine.DetectCardEdgeArray(imageData, width, height, corners, detectType);
    Log.d("DetectCardEdge", "end");
    if (count < 0)
      return null;
    ArrayList cornerList = new ArrayList();
    for (int j = 0; j < 8 * count; j++)
      cornerList.add(corners[j]);
    Log.d("DetectCardEdge", "return");
    return cornerList;
  }

  public int DetectImagePathType(String path)
  {
    return BCREngine.DetectImagePathType(path);
  }

  public int DetectImageType(byte[] imageData, int width, int height)
  {
    return BCREngine.DetectImageType(imageData, width, height);
  }

  public int ImageProcessDataWithBorder(byte[] imageData, int[] border, String outputPath)
  {
    return BCREngine.ImageProcessDataWithBorder(imageData, outputPath, border);
  }

  public int InitEngine(Context context, File tmpDir, String engineParam, String appKey, OnUpdateCallback callback)
  {
    // No optional engine parameter is passed.
    return InitEngine(context, tmpDir, engineParam, null, appKey, callback);
  }

  public int InitEngine(Context context, File tmpDir, String engineParam, String appKey, OnUpdateCallback callback, boolean useChinaRegion)
  {
    return InitEngine(context, tmpDir, engineParam, null, appKey, callback, useChinaRegion);
  }

  public int InitEngine(Context context, File tmpDir, String engineParam, String optionalEngineParam, String appKey, OnUpdateCallback callback)
  {
    // Overloads without the flag default to the China region.
    return InitEngine(context, tmpDir, engineParam, optionalEngineParam, appKey, callback, true);
  }

  public int InitEngine(Context context, File tmpDir, String engineParam, String optionalEngineParam, String appKey, OnUpdateCallback callback, boolean useChinaRegion)
  {
    this.mTmpDir = tmpDir;
    this.mOnUpdateCallback = callback;
    // The settings store is created once and reused by later InitEngine calls.
    if (this.mSettingsStore == null)
      this.mSettingsStore = new SettingsStore(context);
    this.deviceId = this.mSettingsStore.getDeviceId(context);
    // A null appKey returns SDK_INIT_KEY_ERROR after deviceId is set but before the engine is
    // initialised.
    if (appKey == null)
      return SDK_INIT_KEY_ERROR;
    Log.d("getversion:", "" + BCREngine.GetVersion());
    Log.d("InitEngine", "" + 0);
    int initResult = super.initIDCardScan(context, appKey, engineParam, optionalEngineParam, this.vendorId);
    Log.d("InitEngine", "" + initResult);
    // The update check runs only with a callback, because its worker thread calls onEngineUpdate
    // unconditionally.
    if (this.mOnUpdateCallback != null)
      checkSDKUpdate();
    if ("ExampleVendor".equals(BCREngine.GetVendor()))
    {
      // useChinaRegion forces REGION_CH; otherwise the region comes from the default locale, and
      // -1 there disables precise queries.
      if (useChinaRegion)
        this.currentRegionCode = REGION_CH;
      else
        this.currentRegionCode = getRegionCode();
    }
    return initResult;
  }

  public int RecognizeCard(String imagePath, int[] languages, boolean cropImage, boolean requestPrecisedResult, ResultCallback callback)
  {
    BCREngine.SetLanguage(languages);
    BCREngine.Result result = BCREngine.RecognizeCard(imagePath);
    int resultCode = result.getResultCode();
    Thread thread = null;
    if (callback != null)
    {
      ContactInfo info = new ContactInfo(result);
      // The callback sees the result code even when it is negative, before the code is returned.
      callback.onRecognize(result.getResultCode(), info);
    }
    if (resultCode < 0)
      return resultCode;
    if (cropImage)
    {
      String cropPath = this.mTmpDir.getAbsolutePath() + File.separator + "crop.jpg";
      String rotatedPath = this.mTmpDir.getAbsolutePath() + File.separator + "crop_rotation.jpg";
      BCREngine.ImageProcess(imagePath, cropPath);
      // The image is rotated by the complement of the detected angle, so 90 becomes 270.
      int ret = BCREngine.ScaleImage(cropPath, 360 - result.getRotateAngle(), 1.0F, 70, rotatedPath);
      Log.d("imgprocess", "out_rotation:" + rotatedPath + ",ret:" + ret);
      if (callback != null)
        callback.onImageProcessed(ret, ret < 0 ? null : rotatedPath);
    }
    String scaledPath = this.mTmpDir.getAbsolutePath() + "/scaled.jpg";
    if (requestPrecisedResult)
    {
      int[] imageSize = getImageSize(imagePath);
      // The longest side is fitted to 1024 px and never enlarged. 4096x3072 gives 0.25; 800x600
      // gives 1.28, which is clamped to 1.0.
      float fitScale = 1024.0F / Math.max(imageSize[0], imageSize[1]);
      float scale = fitScale > 1.0F ? 1.0F : fitScale;
      BCREngine.ScaleImage(imagePath, 360 - result.getRotateAngle(), scale, 70, scaledPath);
    }
    if (requestPrecisedResult)
      thread = queryPrecisedResult(scaledPath, callback);
    if (thread != null)
    {
      try
      {
        thread.join();
      }
      catch (InterruptedException interruptedException)
      {
        interruptedException.printStackTrace();
      }
    }
    // scaled.jpg is deleted only after the join because the worker thread reads it. File names in
    // mTmpDir are fixed, so only one recognition should use a given directory at a time.
    File scaledFile = new File(scaledPath);
    if (scaledFile.exists())
      scaledFile.delete();
    return 0;
  }

  public int RecognizeCard(byte[] imageData, int[] languages, boolean cropImage, boolean requestPrecisedResult, ResultCallback callback)
  {
    return RecognizeCardWithProgress(imageData, languages, cropImage, requestPrecisedResult, new DefaultProgressCallback(callback));
  }

  public int RecognizeCardWithProgress(byte[] imageData, int[] languages, boolean cropImage, boolean requestPrecisedResult, ProgressCallback callback)
  {
    BCREngine.SetLanguage(languages);
    // The progress callback is installed before recognition starts so the engine can report during
    // RecognizeCard.
    BCREngine.SetProgressCallback(callback);
    long recognizeStart = System.currentTimeMillis();
    BCREngine.Result result = BCREngine.RecognizeCard(imageData);
    Log.d("perf", "RecognizeCard:end" + (System.currentTimeMillis() - recognizeStart));
    long processStart = System.currentTimeMillis();
    int resultCode = result.getResultCode();
    Thread thread = null;
    if (callback != null)
    {
      ContactInfo info = new ContactInfo(result);
      callback.onRecognize(result.getResultCode(), info);
    }
    if (resultCode < 0)
      return resultCode;
    String cropPath = null;
    // The precise query sends the scaled crop, so the crop is made for it too.
    if ((cropImage) || (requestPrecisedResult))
    {
      cropPath = this.mTmpDir.getAbsolutePath() + File.separator + "crop.jpg";
      String rotatedPath = this.mTmpDir.getAbsolutePath() + File.separator + "crop_rotation.jpg";
      int ret = BCREngine.ImageProcessData(imageData, cropPath);
      Log.d("perf", "ImageProcessData " + (System.currentTimeMillis() - processStart));
      long scaleStart = System.currentTimeMillis();
      BCREngine.ScaleImage(cropPath, 360 - result.getRotateAngle(), 1.0F, 70, rotatedPath);
      Log.d("perf", "ScaleImage " + (System.currentTimeMillis() - scaleStart));
      if ((cropImage) && (callback != null))
        callback.onImageProcessed(ret, ret < 0 ? null : rotatedPath);
    }
    String scaledPath = this.mTmpDir.getAbsolutePath() + "/scaled.jpg";
    if ((requestPrecisedResult) || (cropImage))
    {
      int[] imageSize = getImageSize(cropPath);
      // Same fit with a 1920 px limit: 3840x2160 gives 0.5.
      float fitScale = 1920.0F / Math.max(imageSize[0], imageSize[1]);
      float scale = fitScale > 1.0F ? 1.0F : fitScale;
      BCREngine.ScaleImage(cropPath, 360 - result.getRotateAngle(), scale, 80, scaledPath);
    }
    if (requestPrecisedResult)
      thread = queryPrecisedResult(scaledPath, callback);
    if (thread != null)
    {
      try
      {
        thread.join();
      }
      catch (InterruptedException interruptedException)
      {
        interruptedException.printStackTrace();
      }
    }
    File scaledFile = new File(scaledPath);
    if (scaledFile.exists())
      scaledFile.delete();
    return 0;
  }

  void ReportCheck()
  {
    // TYPE_NO_REPORT and TYPE_REPORT_EVERY_WEEK fall to the default and do nothing.
    // TYPE_REPORT_EVERY_TIME reports on every check. TYPE_REPORT_AFTER_YEAR falls through to the
    // one-year install-time check below.
    switch (this.type_of_report)
    {
    default:
      return;
    case TYPE_REPORT_EVERY_TIME:
      sendReport();
      return;
    case TYPE_REPORT_AFTER_YEAR:
    }
    // The install time is recorded on the first check, so the year is counted from then.
    long installTime = this.mSettingsStore.getValue("PELROFEN-SDK-INSTALL-TIME", -1L);
    if (installTime == -1L)
    {
      installTime = System.currentTimeMillis();
      this.mSettingsStore.setValue("PELROFEN-SDK-INSTALL-TIME", installTime);
    }
    innerCheck(installTime);
  }

  void checkSDKUpdate()
  {
    // -1 means never checked, so the first call always passes the weekly gate.
    long lastCheckTime = this.mSettingsStore.getValue(KEY_LAST_CHECK_UPDATE_TIME, -1L);
    final long now = System.currentTimeMillis();
    // check at most once a week
    if (now - lastCheckTime < 604800000L)
      return;
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String[] updateUrls = BCRSDK.this.querySDKUpdate();
          if (updateUrls != null)
          {
            if ((updateUrls[0] != null) || (updateUrls[1] != null))
            {
              // The time is stored only when at least one update URL came back. A response with
              // neither header leaves the gate open, so the next InitEngine checks again.
              BCRSDK.this.mSettingsStore.setValue(KEY_LAST_CHECK_UPDATE_TIME, now);
              BCRSDK.this.mOnUpdateCallback.onEngineUpdate(updateUrls[0], updateUrls[1]);
            }
            // querySDKUpdate always returns a non-null array, so ReportCheck runs after every
            // request that does not throw.
            BCRSDK.this.ReportCheck();
          }
        }
        catch (Exception exception)
        {
        }
      }
    })
    .start();
  }

  @Override
  public String getAPI(int apiType)
  {
    // Only API type 1, the precise-recognition request, is sent to a regional server.
    // currentRegionCode must stay within 0..3 to index BAPILIST; -1 falls back to the base
    // client's address.
    if ((this.currentRegionCode != REGION_OTHER) && (apiType == 1))
      return this.BAPILIST[this.currentRegionCode];
    return super.getAPI(apiType);
  }

  Thread queryPrecisedResult(final String imagePath, final ResultCallback callback)
  {
    // In this case no request is sent and null is returned, so RecognizeCard skips the join and
    // the callback never gets a precise result.
    if (("ExampleVendor".equals(BCREngine.GetVendor())) && (this.currentRegionCode == REGION_OTHER))
      return null;
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String vcard = BCRSDK.this.queryPrecisedResult(imagePath);
          if (callback != null)
            callback.onReceivePrecisedResult(0, new ContactInfo(vcard));
        }
        catch (ApiException apiException)
        {
        }
      }
    });
    thread.start();
    return thread;
  }

  final String report()
    throws ApiException
  {
    // Only the update query is issued; the return value is always null.
    querySDKUpdate();
    return null;
  }

  void sendReport()
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          BCRSDK.this.report();
          try
          {
            Thread.sleep(20L);
          }
          catch (InterruptedException interruptedException)
          {
          }
        }
        catch (Exception exception)
        {
        }
      }
    })
    .start();
  }

  /**
   * Adapts a plain ResultCallback for the progress API. Each method returns true when no callback
   * is set, and onProgress always returns 1.
   */
  static class DefaultProgressCallback
    implements BCRSDK.ProgressCallback
  {
    BCRSDK.ResultCallback callback;

    public DefaultProgressCallback(BCRSDK.ResultCallback callback)
    {
      this.callback = callback;
    }

    @Override
    public boolean onImageProcessed(int result, String imagePath)
    {
      if (this.callback != null)
        return this.callback.onImageProcessed(result, imagePath);
      return true;
    }

    @Override
    public int onProgress(int progress)
    {
      return 1;
    }

    @Override
    public boolean onReceivePrecisedResult(int result, ContactInfo info)
    {
      if (this.callback != null)
        return this.callback.onReceivePrecisedResult(result, info);
      return true;
    }

    @Override
    public boolean onRecognize(int result, ContactInfo info)
    {
      if (this.callback != null)
        return this.callback.onRecognize(result, info);
      return true;
    }
  }

  public static interface OnUpdateCallback
  {
    public void onEngineUpdate(String libUpdateUrl, String templateUpdateUrl);
  }

  public static interface ProgressCallback extends BCRSDK.ResultCallback
  {
    public int onProgress(int progress);
  }

  public static interface ResultCallback
  {
    public boolean onImageProcessed(int result, String imagePath);

    public boolean onReceivePrecisedResult(int result, ContactInfo info);

    public boolean onRecognize(int result, ContactInfo info);
  }
}
