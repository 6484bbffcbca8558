/*
 * A list item view that inflates app_item into itself and shows one AppInfo's label and icon.
 * setAppInfo binds the object and fills the views, and getAppInfo hands it back to click handlers.
 * markApp and unMarkApp switch the icon container's background between red and transparent.
 */
package com.melrovo.bluetooth;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eric.bluetooth.model.AppInfo;

public class AppItemView extends LinearLayout {

    private TextView tv_label;
    private AppInfo appInfo;
    private ImageView iv_icon;
    private View ll_icon;

    public AppItemView(Context context) {
        super(context);

        //这里使用LayoutInflater去加载布局，如果不去写的话，显示不了任何内容。
        LayoutInflater.from(context).inflate(R.layout.app_item, this);

        //加载布局后取出textview。注意，这里使用的是Layout加载布局，所以这些控件是属于AppItemView类的。
        tv_label = (TextView) findViewById(R.id.app_label);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        ll_icon = findViewById(R.id.ll_icon);
    }


    /**
     * Only the ll_icon container changes colour, and unMarkApp sets it to transparent rather than
     * to any background the layout gave it.
     */
    public void markApp() {
        ll_icon.setBackgroundColor(Color.RED);
    }

    public void unMarkApp() {
        ll_icon.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * 设置appItem显示信息
     *
     * @param appInfo
     */
    public void setAppInfo(AppInfo appInfo) {
        // appInfo must not be null, because its label and icon are read right away.
        this.appInfo = appInfo;
        tv_label.setText(appInfo.getLabel());
        iv_icon.setImageDrawable(appInfo.getIcon());
    }

    /**
     * 得到绑定的AppInfo对象
     */
    public AppInfo getAppInfo() {
        // Null until setAppInfo is first called.
        return appInfo;
    }

}
