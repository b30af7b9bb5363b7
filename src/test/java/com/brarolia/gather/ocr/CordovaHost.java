package com.brarolia.gather.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Xml;

import java.io.FileReader;
import java.util.Arrays;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

/**
 * The plug-in in its Cordova host: an activity of the app, Cordova's web view, interface and
 * plug-in manager, the plug-ins that plugin.xml registers, and the bridge that cordova.exec uses.
 */
final class CordovaHost
{
  private static final String ORIGIN = "file:///android_asset/www/index.html";
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
  private final CordovaBridge bridge;
  private final int secret;
  private int callbacks;

  CordovaHost() throws Exception
  {
    ConfigXmlParser config = new ConfigXmlParser();
    XmlPullParser xml = Xml.newPullParser();
    xml.setInput(new FileReader("plugin.xml"));
    config.parse(xml);
    var engine = new SystemWebViewEngine(activity, config.getPreferences())
    {
      CordovaBridge bridge()
      {
        return bridge;
      }
    };
    CordovaWebViewImpl webView = new CordovaWebViewImpl(engine);
    webView.init(cordova, config.getPluginEntries(), config.getPreferences());
    cordova.onCordovaInit(webView.getPluginManager());
    bridge = engine.bridge();
    secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
  }

  /** cordova.exec("OCRPlugin", action, args) from JavaScript; answers what it receives at once. */
  String exec(String action, Object... args)
  {
    String call = new JSONArray().put(secret).put("OCRPlugin").put(action).put("OCRPlugin" + ++callbacks).toString();
    return bridge.promptOnJsPrompt(ORIGIN, new JSONArray(Arrays.asList(args)).toString(), "gap:" + call);
  }

  /** What JavaScript receives next, waiting for it up to 30 s. */
  String receive() throws Exception
  {
    for (int i = 0; i < 600; i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      String messages = bridge.promptOnJsPrompt(ORIGIN, "0", "gap_poll:" + secret);
      if (!messages.isEmpty())
        return messages;
      Thread.sleep(50);
    }
    return "";
  }

  /** The user's answer to the plug-in's permission request. */
  void answerPermissions(boolean grant) throws Exception
  {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant)
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
  }
}
