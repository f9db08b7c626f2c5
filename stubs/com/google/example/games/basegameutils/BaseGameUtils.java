// Stand-in for the Play Games sample helper (outside code): it offers no resolution, so it shows
// the error text and reports that the failure was not resolved.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String errorText) {
        new AlertDialog.Builder(activity).setMessage(errorText)
                .setNeutralButton(android.R.string.ok, null).create().show();
        return false;
    }
}
