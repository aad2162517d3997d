/*
 * Checks under Robolectric that ResourceUtil finds resources by name: the app's package, a named
 * string and a layout holding a ViewPager.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.alterio.sdk.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void namedStringAndWelcomeLayoutResolve() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals("com.alterio.sdk", activity.getPackageName());
        // ResourceUtil turns a resource name into its id, and the string named ddl_retry must read
        // Retry.
        assertEquals("Retry", activity.getString(ResourceUtil.getStringId(activity, "ddl_retry")));
        // The layout is inflated without a parent, and the pager's id is also looked up by name
        // inside it.
        View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "patch_welcome_loading"), null);
        assertNotNull((ViewPager) view.findViewById(ResourceUtil.getId(activity, "patch_viewpager")));
    }
}
