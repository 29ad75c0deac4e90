/*
 * Hosts the app's main and settings pages in a pager that can't be swiped, switched by the toolbar
 * settings item and by Back. It also passes fragment requests on to ShieldService. Each onStart
 * starts the service and binds to it. The binder returns the ShieldService instance, kept in
 * mService, which the start, stop and wait methods call directly, falling back to startService or
 * stopService while unbound. Preferences drive an interstitial ad counter, reminder scheduling at
 * creation and auto-mode scheduling at destruction when no mode is stored.
 */
package com.dravatro.phoneshield;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dravatro.phoneshield.fragment.MainFragment;
import com.dravatro.phoneshield.fragment.SettingFragment;
import com.dravatro.phoneshield.receiver.AlarmManagerReceiver;
import com.dravatro.phoneshield.service.ShieldService;
import com.dravatro.phoneshield.utils.ApplicationUtil;
import com.dravatro.phoneshield.utils.Constants;
import com.dravatro.phoneshield.utils.LogUtils;
import com.dravatro.phoneshield.utils.NonSwipeViewPager;
import com.dravatro.phoneshield.utils.SharePreferenceUtils;
import com.dravatro.phoneshield.utils.Utility;

public class MainActivity extends AppCompatActivity {
    public static final int PAGE_MAIN = 0;
    public static final int PAGE_SETTING = 1;
    private NonSwipeViewPager viewPager;
    private Toolbar mToolbar;
    private Menu menu;
    private InterstitialAd mInterstitialAd;
    private long time;
    private Intent mIntentService;
    /**
     * Set in onCreate and returned by getInstance, so other classes can reach the current screen.
     */
    private static MainActivity mActivity;
    /**
     * True between onStart and onStop.
     */
    private static boolean active;
    /**
     * Null until the first connection. cancelWait, waitMode and registerCloseBR use it unchecked,
     * so they need the bind to have completed.
     */
    private ShieldService mService;

    public static MainActivity getInstance() {
        return mActivity;
    }

    protected ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.d("onServiceConnected");
            // Assumes the service's binder is a ShieldService.ShieldBinder.
            mService = ((ShieldService.ShieldBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d("onServiceDisconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        if (intent != null) {
            // A launcher can ask for a permission through the PERMISSION_REQUIRED extra. It is
            // requested only if it is still denied, with request code 0.
            String permissionRequired = intent.getStringExtra(Constants.PERMISSION_REQUIRED);
            if (!TextUtils.isEmpty(permissionRequired) && Utility.isPermissionDenied(this, permissionRequired)) {
                Utility.requestPermission(this, permissionRequired, 0);
            }
        }
        mIntentService = new Intent(this, ShieldService.class);
        mActivity = this;
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.main_menu);
        setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.itemSetting: {
                        // Uses the second item of the menu saved in onPrepareOptionsMenu. The icon
                        // shows a back arrow on the settings page and the gear on the main page,
                        // and onBackPressed keeps it in the same state.
                        MenuItem itemSetting = menu.getItem(1);
                        if (viewPager.getCurrentItem() == PAGE_MAIN) {
                            itemSetting.setIcon(R.drawable.back);
                            setPositionPage(PAGE_SETTING);
                        } else {
                            itemSetting.setIcon(R.drawable.setting);
                            setPositionPage(PAGE_MAIN);
                        }
                        return true;
                    }
                    case R.id.itemShare:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // Shares Constants.GOOGLE_APP_URL as plain text through a chooser.
                        String shareBody = Constants.GOOGLE_APP_URL;
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        ApplicationUtil.startActivity(MainActivity.this, Intent.createChooser(shareIntent, "Share"));
                        return true;
                }
                return false;
            }
        });

        viewPager = (NonSwipeViewPager) findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // Only builds the ad and sets its unit id. Loading waits for onStart.
        interstitialAds();
        notifyAlarm();
    }

    /**
     * When bound, the service instance is told to start its mode directly. Otherwise a plain start
     * request goes to ShieldService.
     */
    public void startShieldService() {
        if (mService != null) {
            mService.startMode();
        } else {
            startService(mIntentService);
        }
    }

    public void stopShieldService() {
        LogUtils.d("stopShieldService");
        if (mService != null) {
            mService.stop();
        } else {
            stopService(mIntentService);
        }
    }

    public void cancelWait() {
        mService.cancel();
    }

    /**
     * Only the motion and proximity modes have a wait step. Any other mode does nothing here.
     */
    public void waitMode(int mode) {
        if (mode == Constants.MODE_MOTION) {
            mService.waitMotion();
        } else if (mode == Constants.MODE_PROXIMITY) {
            mService.waitProximity();
        }
    }

    public void registerCloseBR() {
        mService.registerCloseSysBR();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The interstitial is loaded on every third start
        int countdown = SharePreferenceUtils.getInt(MainActivity.this, Constants.INTERSTITIAL_COUNTDOWN, 0);
        // Trace: a stored 0 becomes 1 and a 1 becomes 2. At 2 the counter is left alone and an ad
        // is loaded. showAdsFull resets it to 0 after showing. If the ad never loads, the counter
        // stays at 2 and another load is tried on the next start.
        if (countdown == 2) {
            // The two test device ids mark those devices as test devices in the ad request.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(Constants.TEST_DEVICE_ID_1).addTestDevice(Constants.TEST_DEVICE_ID_2).build();
            mInterstitialAd.loadAd(adRequest);
        } else {
            SharePreferenceUtils.putInt(MainActivity.this, Constants.INTERSTITIAL_COUNTDOWN, (countdown + 1) % 3);
        }
        Intent intent = new Intent(this, ShieldService.class);
        // Starting the service before binding keeps it running after unbindService in onStop,
        // because a started service lives on until it is stopped.
        intent.putExtra(ShieldService.SERVICE_INIT, true);
        startService(intent);
        bindService(mIntentService, mServerConn, Service.BIND_AUTO_CREATE);
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService call in onStart. The connection object is the same one, so
        // each bind is matched by one unbind.
        unbindService(mServerConn);
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup happens only when no mode is stored. Auto mode is scheduled if the user enabled
        // it, and a bound service is stopped. With a mode stored, the service keeps running after
        // the screen is gone.
        int mode = SharePreferenceUtils.getInt(this, Constants.MODE_ACTIVATED, Constants.INVALID);
        boolean enableScheduleMode = SharePreferenceUtils.getBoolean(this, Constants.ENABLED_TURN_ON_AUTOMATICALLY, false);
        if (mode == Constants.INVALID) {
            if (enableScheduleMode) {
                AlarmManagerReceiver.makeScheduleAutoMode(this);
            }
            if (mService != null) {
                mService.stop();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refills the menu on every prepare call, and keeps the reference used by the settings
        // toggle and back handling.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_menu, menu);
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    public void setPositionPage(int position) {
        viewPager.setCurrentItem(position);
    }

    private void notifyAlarm() {
        // Reminder alarms are scheduled on every creation unless the do-not-disturb preference is
        // set.
        boolean doNotDisturb = SharePreferenceUtils.getBoolean(this, Constants.NOTIFICATION_DO_NOT_DISTURB, false);
        if (!doNotDisturb) {
            AlarmManagerReceiver.makeSchedule(this);
        }
    }

    private void interstitialAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
    }

    /**
     * Returns true only when the counter has reached 2 and the ad finished loading. Showing the ad
     * resets the counter so the cycle restarts. Callers can treat false as "no ad shown".
     */
    public boolean showAdsFull() {
        int countdown = SharePreferenceUtils.getInt(MainActivity.this, Constants.INTERSTITIAL_COUNTDOWN, 0);
        if (countdown == 2 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            SharePreferenceUtils.putInt(MainActivity.this, Constants.INTERSTITIAL_COUNTDOWN, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LogUtils.d("onRequestPermissionsResult");
        switch (requestCode) {
            // Both codes go to SettingFragment with a granted flag taken from the first result. An
            // empty result, as when the request is interrupted, counts as denied.
            case Constants.REQUEST_CAMERA_PERMISSION:
            case Constants.REQUEST_VIBRATE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SettingFragment.getInstance().onRequestPermissionsResult(requestCode, true);
                } else {
                    SettingFragment.getInstance().onRequestPermissionsResult(requestCode, false);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Two pages, both with empty titles. getItem returns each fragment's getInstance result; the
     * plain Fragment in the default case is never reached while getCount returns 2.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case PAGE_MAIN:
                    fragment = MainFragment.getInstance();
                    break;
                case PAGE_SETTING:
                    fragment = SettingFragment.getInstance();
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // On the settings page Back returns to the main page and restores the gear icon instead of
        // closing the screen.
        if (viewPager.getCurrentItem() == PAGE_SETTING) {
            menu.getItem(1).setIcon(R.drawable.setting);
            setPositionPage(PAGE_MAIN);
        } else {
            super.onBackPressed();
        }
    }
}
