/*
 * Activity that shows the detail layout, setting its content view before calling super.onCreate.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.os.Bundle;

public class DetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.detail);
        super.onCreate(savedInstanceState);
    }
}
