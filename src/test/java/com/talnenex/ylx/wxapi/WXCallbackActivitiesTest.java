/*
 * Checks through Robolectric that the app's two wxapi callback activities are declared under these
 * exact names in com.talnenex.ylx, are exported, and finish on their own once brought up.
 */
package com.talnenex.ylx.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {
    @Test
    public void weChatIntentsReachBothActivitiesWhichRunAndEnd() throws Exception {
        for (String name : new String[] {"com.talnenex.ylx.wxapi.WXEntryActivity", "com.talnenex.ylx.wxapi.WXPayEntryActivity"}) {
            Intent intent = new Intent().setComponent(new ComponentName("com.talnenex.ylx", name));
            // Resolving an explicit intent goes through the app's manifest; an undeclared name
            // gives null and the next line throws.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(name, info.activityInfo.name);
            // Exported lets another app's intent reach the activity.
            assertTrue(info.activityInfo.exported);
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // setup runs create, start and resume, so each activity must already have called
            // finish by then.
            assertTrue(activity.isFinishing());
        }
    }
}
