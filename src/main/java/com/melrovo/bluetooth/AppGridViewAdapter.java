/*
 * Feeds a grid from a list of AppInfo that the caller owns, reusing AppItemView cells and marking
 * the one whose package equals prePkgName. setPrePkgName triggers a redraw itself; changes to the
 * list need the caller to call notifyDataSetChanged.
 */
package com.melrovo.bluetooth;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eric.bluetooth.model.AppInfo;

import java.util.List;

/**
 * Adapter of the launcher's grids: one AppItemView per app, the app named by setPrePkgName marked.
 */
public class AppGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private List<AppInfo> appList;
    private String prePkgName;

    public AppGridViewAdapter(Context context, List<AppInfo> appList) {
        mContext = context;
        this.appList = appList;
    }

    public void setPrePkgName(String pkgName) {
        this.prePkgName = pkgName;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return appList.size();
    }

    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItemView appItemView = convertView == null ? new AppItemView(mContext) : (AppItemView) convertView;
        AppInfo appInfo = appList.get(position);
        appItemView.setAppInfo(appInfo);
        // Both branches are needed because a recycled view keeps the mark of the app it showed
        // before; a null prePkgName marks nothing.
        if (appInfo.getPkgName().equals(prePkgName)) {
            appItemView.markApp();
        } else {
            appItemView.unMarkApp();
        }
        return appItemView;
    }
}
