// Stand-in for the Android support library's ViewPager: a FrameLayout that holds one container
// per page, keeps every page's fragment alive and shows only the current page.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private int mCurrentItem;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentStatePagerAdapter adapter) {
        removeAllViews();
        for (int position = 0; position < adapter.getCount(); position++) {
            FrameLayout page = new FrameLayout(getContext());
            page.setId(View.generateViewId());
            addView(page);
            adapter.instantiateItem(page, position);
        }
        setCurrentItem(0);
    }

    /**
     * Unlike the support ViewPager, the item is not clamped to the page range, listeners hear
     * onPageSelected even when the item is unchanged, and onPageScrolled and
     * onPageScrollStateChanged are never called.
     */
    public void setCurrentItem(int item) {
        mCurrentItem = item;
        for (int position = 0; position < getChildCount(); position++) {
            getChildAt(position).setVisibility(position == item ? View.VISIBLE : View.GONE);
        }
        for (OnPageChangeListener listener : mListeners) {
            listener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
