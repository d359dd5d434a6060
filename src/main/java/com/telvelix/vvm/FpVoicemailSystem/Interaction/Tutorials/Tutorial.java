package com.telvelix.vvm.FpVoicemailSystem.Interaction.Tutorials;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvelix.vvm.R;

/**
 * The tutorial screen. It opens by itself once for each app version (extra "mode" 0) and from the
 * menu as the full tutorial (mode 2). Built with construct in MODE_CheckOnly it only tells whether
 * this version's tutorial is still unseen.
 */
public class Tutorial extends Activity {

    public enum Mode {
        MODE_CheckOnly
    }

    private static final String PREFERENCES = "tutorial";
    private static final String SEEN_VERSION = "seen_version";
    private static final int MODE_FULL = 2;

    private Context myContext;

    /**
     * The mode is not kept. The instance holds only the context, which getHasNewItem uses, and it
     * has no window.
     */
    public static Tutorial construct(Mode mode, Context context) {
        Tutorial tutorial = new Tutorial();
        tutorial.myContext = context;
        return tutorial;
    }

    public boolean getHasNewItem() {
        // The -1 default, meaning nothing seen yet, differs from every version code, including the
        // 0 that getVersionCode returns on failure. So a first run reports a new item.
        int seenVersion = myContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(SEEN_VERSION, -1);
        return seenVersion != getVersionCode(myContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        // A missing extra gives 0, the "what's new" title. Only 2 shows the full title.
        int mode = getIntent().getIntExtra("mode", 0);
        ((TextView) findViewById(R.id.tutorialTitle)).setText(mode == MODE_FULL ? R.string.tutorial_title : R.string.tutorial_whats_new);
        findViewById(R.id.tutorialDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Once shown, this version's tutorial no longer opens by itself.
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(SEEN_VERSION, getVersionCode(this)).apply();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info is not found, the version is taken as 0.
            return 0;
        }
    }
}
