/*
 * Reads and writes named boolean and string values in the app's default SharedPreferences, each
 * call fetching the preferences afresh from the given context.
 */
package com.evdedor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class DataPersistenceHelper {
  protected static void storeProperty(Context context, String propertyName, boolean registered) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(propertyName, registered);
    // commit writes synchronously, so the value is in place before this method returns.
    editor.commit();
  }

  protected static boolean getBooleanProperty(Context context, String propertyName) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing key reads as false.
    return sharedPrefs.getBoolean(propertyName, false);
  }

  protected static void storeProperty(Context context, String propertyName, String propertyValue) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(propertyName, propertyValue);
    editor.commit();
  }

  protected static String getStringProperty(Context context, String propertyName) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    String result = sharedPrefs.getString(propertyName, "");
    // Maps a null or empty stored value to "", so callers never receive null.
    if (TextUtils.isEmpty(result)) {
      result = "";
    }
    return result;
  }

}
