/*
 * Checks runtime permissions through the support library. hasPermissions stops at the first
 * permission that is not granted, and it returns true for an empty list because the loop never
 * runs.
 */
package com.telvario.vehicle.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限工具类
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * 所有权限都已授予时返回 true
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
