/*
 * Robolectric tests of view helpers. One test reads Glide's private decodeFormat to check that
 * Glide.get applied the module the manifest declares. The others measure an AspectRatioImageView
 * that holds a 200x100 bitmap under exact 300x300 specs, and compare the "WxH" string that measure
 * returns.
 */
package com.mivorio.dev786971.tohami.app912521;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideGetAppliesTheManifestsModule() throws ReflectiveOperationException {
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);

        // Glide.get builds the shared instance on its first call and applies the manifest's
        // module, whose decode format must be ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawablesRatio() {
        // A 200x100 drawable in a 300x300 space.
        assertEquals("300x150", measure("width"));
        // Fitting the height keeps 300 high and widens to 300 * 200 / 100 = 600. Fitting the width
        // keeps 300 wide and gives 300 * 100 / 200 = 150, and width|height gives the same result
        // as width.
        assertEquals("600x300", measure("height"));
        assertEquals("300x150", measure("width|height"));
    }

    @Test
    public void aspectRatioImageViewNamingAViewThatIsNoAncestorKeepsItsSpace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // parentView names the recycler, which is not an ancestor of this view because the view is
        // the activity's whole content. The 0.5 widthRatio then has no effect, and the result
        // matches a plain width fit.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fit, "width").addAttribute(R.attr.parentView, "@id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);

        assertEquals("300x150", measure(view));
    }

    private String measure(String fit) {
        return measure(new AspectRatioImageView(app,
            Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build()));
    }

    private String measure(AspectRatioImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Matching the bitmap's density to the display's keeps the drawable's intrinsic size at
        // 200x100, unscaled.
        bitmap.setDensity(app.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), bitmap));
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
