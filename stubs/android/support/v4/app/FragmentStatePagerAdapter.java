// Stand-in for the Android support library's FragmentStatePagerAdapter: adds each page's fragment
// into the page container that the ViewPager stand-in gives it.
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        // This commits at once, unlike the library, which commits the added fragments later in
        // finishUpdate.
        mFragmentManager.beginTransaction().add(container.getId(), fragment).commitNow();
        return fragment;
    }
}
