package yi.APP8888.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {
    private static void assertStartsAndCloses(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInCallbackStartsWithNobodySignedIn() {
        assertStartsAndCloses(WXEntryActivity.class);
    }

    @Test
    public void payCallbackStartsWithNothingPaid() {
        assertStartsAndCloses(WXPayEntryActivity.class);
    }
}
