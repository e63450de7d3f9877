/*
 * Tells whether this app lacks any of a given set of permissions by asking the package manager
 * about each one for the app's own package name.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsChecker {

	 PackageManager pm = null;
    private final Context mContext;

    public PermissionsChecker(Context context) {
        mContext = context.getApplicationContext();
        pm = mContext.getPackageManager();
    }
    /**
     * Stops at the first denied permission and returns true; with no arguments the loop never runs
     * and the result is false.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean lacksPermission(String permission) {
    	return PackageManager.PERMISSION_DENIED == pm.checkPermission(permission, mContext.getPackageName());
    }
}
