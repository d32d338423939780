package com.ixbevo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.ixbevo.ereader.R;

/**
 * Checks Google Play services, which the app's messaging and analytics need, with the
 * availability API of play-services-basement.
 */
public class GooglePlayUtils {

    /**
     * The dialog last shown, so a check on resume does not stack a second one over it.
     */
    private static final Ref<AlertDialog> errorDialog = new Ref<>();

    /**
     * When the services are missing or unusable in a way the user can fix, tells the user so,
     * offering the API's fix (e.g. installing or updating them) when it has one, and lets the
     * activity go on. When they can not be fixed on this device, finishes the activity.
     */
    public static void checkServices(final Activity activity) {
        GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) return;

        Log.w("HKEJ", "Google Play services unavailable: " + availability.getErrorString(result));
        // Errors the user can not fix end the activity without showing a dialog.
        if (!availability.isUserResolvableError(result)) {
            activity.finish();
            return;
        }

        // A dialog that was dismissed, or already collected, does not block a new one.
        AlertDialog shown = errorDialog.get();
        if (shown != null && shown.isShowing()) return;

        // May be null when the API offers no fix. The OK button then only closes the dialog.
        final Intent resolution = availability.getErrorResolutionIntent(activity, result, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.common_google_play_services_unknown_issue, activity.getString(R.string.app_name)));
        if (resolution != null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(resolution);
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        // Held weakly so the static field does not keep the dialog, and through its context the
        // activity, alive.
        errorDialog.setWeak(builder.show());
    }
}
