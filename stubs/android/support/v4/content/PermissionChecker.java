// Stand-in for the Android support library's PermissionChecker: asks the platform's
// Context.checkPermission for this process.
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PermissionChecker {
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = -1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionResult {
    }

    /**
     * Never returns the support library's app-op denial result (-2), because app ops are not
     * checked.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }
}
