/*
 * Shows a tutorial whose type and first-run flag come from the launching intent's extras. Its one
 * button closes the screen. Only for a first-run installer tutorial does it first open
 * InstallerServiceActivity, passing the first-run flag on.
 */
package tv.beldavik.myninmedia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.installer.InstallerServiceActivity;

public class TutorialActivity extends AppCompatActivity {
    /**
     * Values expected in the tutorialType extra; only TUTORIAL_INSTALLER changes what the button
     * does.
     */
    public static final int TUTORIAL_MEMBER = 1;
    public static final int TUTORIAL_INSTALLER = 2;
    private static final String TAG = TutorialActivity.class.getSimpleName();
    int tutorialType = 0;
    boolean firstTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Missing extras default to 0 and false, which match no tutorial type and skip the
        // installer step.
        tutorialType = getIntent().getIntExtra("tutorialType", 0);
        firstTime = getIntent().getBooleanExtra("firstTime", false);

        Log.d(TAG, "Tutorial type: " + tutorialType + ", firs time? " + firstTime);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_ok);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (firstTime && tutorialType == TUTORIAL_INSTALLER) {
                    Intent intent = new Intent(TutorialActivity.this, InstallerServiceActivity.class);
                    // firstTime is always true here because the condition above requires it.
                    intent.putExtra("firstTime", firstTime);
                    startActivity(intent);
                }
                finish();
            }
        });

    }

}
