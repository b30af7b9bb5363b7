package com.pelrofen.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's own settings, kept in the app's SharedPreferences so that they last between runs.
 */
public class SettingsStore
{
  private static final String KEY_DEVICE_ID = "PELROFEN-SDK-DEVICE-ID";
  private final SharedPreferences preferences;

  public SettingsStore(Context context)
  {
    this.preferences = context.getSharedPreferences("pelrofen_sdk", Context.MODE_PRIVATE);
  }

  /**
   * A random id made on the first call and kept from then on, so it is never null.
   */
  public String getDeviceId(Context context)
  {
    String deviceId = this.preferences.getString(KEY_DEVICE_ID, null);
    if (deviceId == null)
    {
      deviceId = UUID.randomUUID().toString();
      this.preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
    return deviceId;
  }

  public int getValue(String key, int defaultValue)
  {
    return this.preferences.getInt(key, defaultValue);
  }

  public long getValue(String key, long defaultValue)
  {
    return this.preferences.getLong(key, defaultValue);
  }

  public void setValue(String key, int value)
  {
    this.preferences.edit().putInt(key, value).apply();
  }

  public void setValue(String key, long value)
  {
    this.preferences.edit().putLong(key, value).apply();
  }
}
