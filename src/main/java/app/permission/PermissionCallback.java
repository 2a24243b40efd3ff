/*
 * Receives the outcome of a permission request made through PermissionHelper.
 */
package app.permission;

import java.util.List;

public interface PermissionCallback {
     void onGranted();
     void onDenied(List<String> permissions);
}
