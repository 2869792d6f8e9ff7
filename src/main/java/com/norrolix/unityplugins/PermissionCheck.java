/*
 * Provides an activity that checks READ_PHONE_STATE as soon as it is created. It shows a rationale
 * dialog, asks the system directly, or shows a toast when the permission is already held. Because
 * this activity is itself passed to ActivityCompat.requestPermissions, the system's answer returns
 * to its own onRequestPermissionsResult, which handles request code 1.
 */
package com.norrolix.unityplugins;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

public class PermissionCheck  extends Activity {
    /**
     * Request code sent with requestPermissions and matched when the result comes back.
     */
    private final int REQUEST_PERMISSION_PHONE_STATE = 1;
    private static final String TAG_PERMISSION = "MyPluginPermission";

    public void ShowPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        Log.d(TAG_PERMISSION, "checkSelfPermission");

        // The rationale dialog appears only after an earlier denial. Otherwise the system prompt
        // is shown at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                //requestPermission should be from this Class, not from Activity.
                Log.d(TAG_PERMISSION, "showExplanation1");
                showExplanation("Permission Needed", "Rationale", Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_PHONE_STATE);
            } else {
                Log.d(TAG_PERMISSION, "requestPermission:1");
                requestPermission(Manifest.permission.READ_PHONE_STATE,
                        REQUEST_PERMISSION_PHONE_STATE);
                // Logged right after the call because the request is asynchronous and the answer
                // arrives later in onRequestPermissionsResult.
                Log.d(TAG_PERMISSION, "requestPermission:2");
            }
        } else {
            Log.d(TAG_PERMISSION, "Toast:1");
            Toast.makeText(getApplicationContext(), "Permission (already) Granted!", Toast.LENGTH_SHORT).show();
            Log.d(TAG_PERMISSION, "Toast:2");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs on every creation, including recreation after a configuration change.
        ShowPermission();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Builds an OK-only dialog whose button starts the real request. Closing the dialog another
     * way leaves the permission unrequested.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        Log.d(TAG_PERMISSION, "showExplanation2");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }
}
