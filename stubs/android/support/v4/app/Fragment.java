// Stand-in for the Android support library's Fragment: the platform's android.app.Fragment does
// the work (lifecycle, getContext, startActivityForResult and onActivityResult).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
