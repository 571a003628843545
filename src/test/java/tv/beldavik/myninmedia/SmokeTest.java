package tv.beldavik.myninmedia;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.beldavik.myninmedia.activity.Splash;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opensSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNotNull(splash.findViewById(R.id.progress));
    }
}
