package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. The Google Play services app is a host
 * program that no machine here has; this stand-in device is taken to have it, so every check
 * succeeds.
 */
public class GooglePlayServicesUtil {
  public static int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }

  /** Codes 1 to 3 (services missing, out of date, disabled) are the ones a user can mend. */
  public static boolean isUserRecoverableError(int errorCode) {
    return errorCode >= 1 && errorCode <= 3;
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage("Google Play services are not available (error " + errorCode + ").")
        .create();
  }
}
