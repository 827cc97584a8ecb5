/*
 * Checks each needed permission first and requests only the ones still missing, so the system
 * dialog appears only when something is not yet granted. The target screen is opened either
 * directly from onCreate or later from onRequestPermissionsResult. Both paths end in finish, so
 * the activity never stays on the stack. Target 3 uses the camera set; any other value uses the
 * storage set.
 */
package com.torsavel.mobile.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * No-UI trampoline started by SystemUtils.openPermissionPage: asks for the permissions the target
 * screen needs, then opens it and closes. Extras: target_activity 2 documents, 3 camera,
 * 4 snapshots; request_code is the code of the permission request.
 */
public class UserPermissionActivity extends Activity {

    /**
     * Used for every target except 3.
     */
    private static final String[] PERMISSIONS_STORAGE = { "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * The camera screen also needs storage, so this set repeats both storage permissions after the
     * camera one.
     */
    private static final String[] PERMISSIONS_CAMERA = { "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

    private int targetActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is absent; openTarget then matches no screen and only
        // finishes, after the permissions are handled.
        targetActivity = getIntent().getIntExtra("target_activity", 0);
        // The code is only passed on to requestPermissions; onRequestPermissionsResult does not
        // check it.
        int requestCode = getIntent().getIntExtra("request_code", 200);
        DebugLog.logInfo("targetActivity=" + targetActivity + ", requestCode=" + requestCode);

        String[] permissions = targetActivity == 3 ? PERMISSIONS_CAMERA : PERMISSIONS_STORAGE;
        // Only permissions not yet granted are collected. For example, with camera granted but
        // storage not, only the two storage permissions are requested.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            openTarget();
        } else {
            // The request is asynchronous; the answer arrives in onRequestPermissionsResult, which
            // then opens the target or finishes.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starting from length > 0 makes an empty result array count as a denial, not a grant.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // Every result must be granted; a single denial leaves granted false.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            openTarget();
        } else {
            Toast.makeText(this, R.string.haveno_permission, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void openTarget() {
        Class<?> target = null;
        if (targetActivity == 2) {
            target = DocumentsListActivity.class;
        } else if (targetActivity == 3) {
            target = CameraActivity.class;
        } else if (targetActivity == 4) {
            target = SnapshotPagerActivity.class;
        }
        if (target != null) {
            startActivity(new Intent(this, target));
        }
        // Finishes even when no target matched, so this trampoline never stays open.
        finish();
    }
}
