/*
 * Shows the about screen from R.layout.activity_about, holds no state, and is started, for
 * instance, by LongBreakFragment's about button.
 */
package com.ixvovio.productivitytimer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.ixvovio.productivitytimer.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);


    }
}
