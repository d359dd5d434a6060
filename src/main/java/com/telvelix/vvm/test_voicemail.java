/*
 * Sets up a data-bound layout whose toolbar becomes the action bar, with its title and subtitle
 * tinted, and inflates a menu. It reports onCreate, onStart and onResume times to Firebase
 * Performance's AppStartTrace under this class's full name, each before the matching super call.
 */
package com.telvelix.vvm;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.telvelix.vvm.databinding.ActivityTestVoicemailBinding;
import com.google.firebase.perf.metrics.AppStartTrace;

public class test_voicemail  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The time is recorded before super so it marks the start of this lifecycle step.
        AppStartTrace.setLauncherActivityOnCreateTime("com.telvelix.vvm.test_voicemail");
        super.onCreate(savedInstanceState);

        ActivityTestVoicemailBinding activityDataBinding = DataBindingUtil.setContentView
                (this, R.layout.activity_test_voicemail);
        setSupportActionBar(activityDataBinding.toolbar);
        activityDataBinding.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.fp_blue));
        activityDataBinding.toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.fp_blue));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.telvelix.vvm.test_voicemail");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.telvelix.vvm.test_voicemail");
        super.onStart();
    }

}
