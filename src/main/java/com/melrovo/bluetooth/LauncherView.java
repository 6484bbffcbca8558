/*
 * Builds a paged app grid. initData loads the list from AppManager.getSystemAppList, reserves the
 * first five apps for a fixed bottom GridView and splits the rest into ViewPager pages of 15 (3
 * rows by 5 columns). Each page gets its own AppGridViewAdapter and an indicator dot. Clicking a
 * grid item starts that app's intent and clears the pre-package name on every adapter. The
 * selected page is kept in the static currentPage so a new instance opens on the same page;
 * onPageSelected updates it and the dots, and LauncherActivity resets it through
 * reInitLauncherView.
 */
package com.melrovo.bluetooth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eric.bluetooth.manager.AppManager;
import com.eric.bluetooth.manager.ScreenOrientonService;
import com.eric.bluetooth.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class LauncherView extends LinearLayout implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final int ROWS_COUNT = 3;//行数
    private static final int COLUMN_COUNT = 5;//列数
    private static final int BOTTOM_APP_COUNT = 5;//底部应用数


    private static final int MSG_CLOSE_DIALOG = 1;
    private static boolean waitforResult = false;
    private static String targetActivity = null;
    private static boolean isShowing = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private static LauncherView launcherView;
    private OnLauncherChange onLauncherChange;
    private AppManager appManager;
    private Handler mHandler;
    private List<AppInfo> appList;
    /**
     * Every adapter built by initData, for the page grids and the bottom bar alike; onItemClick
     * walks this list.
     */
    private List<AppGridViewAdapter> appAdapterList = new ArrayList<>();
    /**
     * Handed to each adapter when the adapter is created, so it must be set before initData.
     * setPrePkgName does not update adapters that already exist.
     */
    private String prePkgName;
    private ViewPager viewpager;
    /**
     * Static, so the page survives when the view is recreated, but it is kept only in memory.
     */
    private static int currentPage = 0;
    private LinearLayout ll_pagePoint;
    private ImageView iv_wait;
    /**
     * Indicator dots in page order, so index i matches ViewPager page i.
     */
    private List<ImageView> iv_pagePoints;

    public LauncherView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.launcher_layout, this);
        viewpager = (ViewPager) findViewById(R.id.vp_setting);
        ll_pagePoint = (LinearLayout) findViewById(R.id.ll_pagePoint);
        iv_pagePoints = new ArrayList<>();
        // Low-profile mode dims the system bars, and keep-screen-on holds the screen awake while
        // this view is visible.
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        setKeepScreenOn(true);
    }


    public void setPrePkgName(String pkgName) {
        this.prePkgName = pkgName;
    }

    /**
     * Lazily creates a shared instance with the first caller's context. Later calls return that
     * same instance, even when they pass a different context.
     */
    public static LauncherView getInstance(Context context) {
        if (launcherView == null) {
            launcherView = new LauncherView(context);
        }

        return launcherView;
    }

    public static void reInitLauncherView() {
        currentPage = 0;
    }


    /**
     * Sends ScreenOrientonService an "orientation" extra: landscape when true, otherwise
     * SCREEN_ORIENTATION_UNSPECIFIED.
     */
    public void setScreen2Land(boolean isLandScerrn) {
        Intent intent = new Intent();
        intent.putExtra("orientation", isLandScerrn ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        intent.setClass(getContext(), ScreenOrientonService.class);
        getContext().startService(intent);
    }

    public void setOnLauncherChangeListener(OnLauncherChange onLauncherChange) {
        this.onLauncherChange = onLauncherChange;
    }


    public interface OnLauncherChange {

        void onLauncherShow();

        void onLauncherDimiss();
    }


    /**
     * Shows the first five entries of appList in the bottom grid. appList must already be loaded
     * and hold at least five apps, or subList throws IndexOutOfBoundsException.
     */
    public void initBottomBar(List<AppInfo> list) {
        GridView gv_bottomList = (GridView) findViewById(R.id.gv_bottomList);

        AppGridViewAdapter appGridViewAdapter = new AppGridViewAdapter(getContext(), appList.subList(0, BOTTOM_APP_COUNT));
        appGridViewAdapter.setPrePkgName(prePkgName);
        gv_bottomList.setAdapter(appGridViewAdapter);
        // Registered in appAdapterList so that item clicks also clear this adapter's pre-package
        // name.
        appAdapterList.add(appGridViewAdapter);
        gv_bottomList.setOnItemClickListener(this);
    }


    /**
     * Safe to call again: it clears the dots, the adapter list and the dot views before
     * rebuilding, and then sets a new pager adapter.
     */
    public void initData() {
        appManager = new AppManager(getContext());
        appList = appManager.getSystemAppList();
        //每页显示15个，除去底部5个
        int pageCount = (appList.size() - BOTTOM_APP_COUNT) / (ROWS_COUNT * COLUMN_COUNT) + ((((appList.size() - BOTTOM_APP_COUNT) % (ROWS_COUNT * COLUMN_COUNT)) == 0) ? 0 : 1);
        List<View> allPageView = new ArrayList<>();
        ll_pagePoint.removeAllViews();
        appAdapterList.clear();
        iv_pagePoints.clear();
        int endIndex;
        int startIndex;
        // Runs up to pageCount inclusive, and the extra pass ends at the startIndex check. With 23
        // apps, page 0 takes indices 5 to 20 and page 1 takes 20 to 35, clipped to 23; pass 2
        // starts at 35 and breaks.
        for (int i = 0; i <= pageCount; i++) {
            View singlePageView = LayoutInflater.from(getContext()).inflate(R.layout.launcher_one_page_layout, null);
            GridView gv_appList = (GridView) singlePageView.findViewById(R.id.gv_appList);
            //每页从底部5个之后开始取应用
            startIndex = i * (ROWS_COUNT * COLUMN_COUNT) + BOTTOM_APP_COUNT;
            endIndex = (i + 1) * (ROWS_COUNT * COLUMN_COUNT)+BOTTOM_APP_COUNT;
            if (startIndex >= appList.size()) {
                break;
            } else if (endIndex > appList.size()) {
                endIndex = appList.size();
            }
            // subList returns a view backed by appList, so adapters share its entries rather than
            // copies.
            AppGridViewAdapter appGridViewAdapter = new AppGridViewAdapter(getContext(), appList.subList(startIndex, endIndex));
            appGridViewAdapter.setPrePkgName(prePkgName);
            gv_appList.setAdapter(appGridViewAdapter);
            appAdapterList.add(appGridViewAdapter);
            gv_appList.setOnItemClickListener(this);
            allPageView.add(singlePageView);
            ImageView pagePoint = new ImageView(getContext());
            // Highlights the dot of the remembered page; all other dots get the normal image.
            if (i == currentPage) {
                pagePoint.setImageResource(R.drawable.point_selected);
            } else {
                pagePoint.setImageResource(R.drawable.point_nor);
            }
            pagePoint.setPadding(20, 0, 0, 0);
            ll_pagePoint.addView(pagePoint);
            iv_pagePoints.add(pagePoint);
        }



        // Built after the pages, so the bottom adapter ends up last in appAdapterList.
        initBottomBar(appList.subList(0, BOTTOM_APP_COUNT)) ;
        viewpager.setAdapter(new MyPagerAdapter(allPageView));
        viewpager.setOnPageChangeListener(this);
        // Restores the page kept in the static currentPage. For example, it reopens on page 1 if
        // the user left the launcher there and reInitLauncherView has not run since.
        viewpager.setCurrentItem(currentPage);


    }


    public String getCurrentActivity() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos;
        runningTaskInfos = activityManager.getRunningTasks(1);
        // Returns the package of the top activity in the most recent task; getRunningTasks(1) asks
        // for at most one task.
        return runningTaskInfos.get(0).topActivity.getPackageName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This cast holds because this listener is set only on grids whose adapters are built in
        // initData and initBottomBar.
        AppGridViewAdapter adapter = (AppGridViewAdapter) parent.getAdapter();
        AppInfo appInfo = (AppInfo) adapter.getItem(position);
        getContext().startActivity(appInfo.getIntent());
        // After any launch, the pre-package name is cleared on every adapter, not just the one
        // that was clicked.
        for (AppGridViewAdapter child : appAdapterList) {
            child.setPrePkgName(null);
        }

    }

    /**
     * Serves the prebuilt page views in order, and each view is its own key object, which
     * isViewFromObject compares by identity.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            // Returns the same prebuilt view each time, so a page keeps its grid and adapter when
            // the pager removes it and adds it back.
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no pager state; the page is restored from currentPage instead.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Stores the page in the static field and highlights only the matching dot. For example,
        // selecting page 1 of 3 leaves the dots as normal, selected, normal.
        currentPage = position;
        for (int i = 0; i < iv_pagePoints.size(); i++) {
            if (i == position) {
                iv_pagePoints.get(i).setImageResource(R.drawable.point_selected);
            } else {
                iv_pagePoints.get(i).setImageResource(R.drawable.point_nor);
            }

        }
    }
    @Override
    public void onClick(View v) {
        // Expects the clicked view to be an AppItemView whose setAppInfo has already been called.
        AppItemView appItemView = (AppItemView) v;
        getContext().startActivity(appItemView.getAppInfo().getIntent());
    }
}
