/*
 * Lets a thread block until the user has answered the reader's permission prompt.
 * startPermissionRequest sets sRequesting under sLock and starts the activity, and
 * waitForPermissionRequested waits on sLock until finish clears the flag and notifies. The
 * activity finishes whether or not the user grants, so callers check isAllPermissionGranted
 * afterwards.
 */
package jp.co.galmemex.biz.util.rfid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the permissions that the reader needs, then finishes.
 */
public class RequestPermissionActivity extends Activity {
    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private static final int REQUEST_CODE = 1;
    private static final Object sLock = new Object();
    /** True from startPermissionRequest until the activity finishes. */
    private static boolean sRequesting = false;

    /**
     * Starts the activity when a permission is missing.
     */
    public static void startPermissionRequest(Context context) {
        synchronized (sLock) {
            // The flag is set before the activity starts, so a wait right after this call blocks
            // even if onCreate has not run yet.
            sRequesting = !getMissingPermissions(context).isEmpty();
            if (!sRequesting) {
                return;
            }
        }
        // This runs outside the lock, and NEW_TASK lets a non-activity context, such as a service,
        // start the activity.
        context.startActivity(new Intent(context, RequestPermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Waits until the activity that startPermissionRequest started has finished.
     */
    public static void waitForPermissionRequested(Context context) {
        synchronized (sLock) {
            while (sRequesting) {
                try {
                    // wait releases sLock so finish can take it, and the loop re-checks the flag
                    // after each wake.
                    sLock.wait();
                } catch (InterruptedException e) {
                    // The method returns with permissions possibly still missing and keeps the
                    // interrupt status for the caller.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public static boolean isAllPermissionGranted(Context context) {
        return getMissingPermissions(context).isEmpty();
    }

    private static List<String> getMissingPermissions(Context context) {
        final List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permissions are checked again here: if everything was granted meanwhile, the activity
        // finishes at once and finish still releases the waiters.
        final List<String> missing = getMissingPermissions(this);
        if (missing.isEmpty()) {
            finish();
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    @Override
    public void finish() {
        // Both paths above end here, clearing the flag and waking every waiter.
        super.finish();
        synchronized (sLock) {
            sRequesting = false;
            sLock.notifyAll();
        }
    }
}
