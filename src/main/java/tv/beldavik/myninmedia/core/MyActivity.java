package tv.beldavik.myninmedia.core;

import android.support.v7.app.AppCompatActivity;

/**
 * Activity base
 */
public class MyActivity extends AppCompatActivity {
}
