package net.valdeza.turunjoukkoliikenne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build pipeline: the app's manifest, resources and launcher load under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {
    @Test
    public void manifestAndResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Transit Tickets", context.getString(R.string.app_name));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        assertNotNull(context.getPackageManager().resolveActivity(main, 0));
    }
}
