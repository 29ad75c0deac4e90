// Stand-in for the Android support library's FragmentManager: wraps the activity's platform
// android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager {
    private final android.app.FragmentManager mFragmentManager;

    public FragmentManager(android.app.FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction() {
        return mFragmentManager.beginTransaction();
    }
}
