/*
 * Checks that UIUtil resolves colour resources and reads a view's background colour, and that it
 * reads orientation correctly under a landscape configuration.
 */
package com.ixbevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.ixbevo.ereader.AppTestUtil;
import com.ixbevo.ereader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The view helpers: colours and the device's orientation. */
@RunWith(RobolectricTestRunner.class)
public class UIUtilTest {

    @After
    public void dropForwarder() {
        AppTestUtil.dropForward();
    }

    @Test
    public void colorsComeFromResourcesAndAViewWithoutBackgroundIsTransparent() {
        Context context = RuntimeEnvironment.getApplication();
        TextView label = new TextView(context);
        // setColor takes a colour resource id and gives the label the resolved colour as its text
        // colour.
        UIUtil.setColor(label, R.color.colorSeriesBackground);
        assertEquals(context.getResources().getColor(R.color.colorSeriesBackground), label.getCurrentTextColor());
        // A view with no background reports Color.TRANSPARENT.
        assertEquals(Color.TRANSPARENT, UIUtil.getBackgroundColor(new View(context)));
    }

    @Test
    @Config(qualifiers = "land")
    public void noAngleIsNoOrientationOnALandscapeDevice() {
        shadowOf(UIUtil.getDisplay()).setRotation(Surface.ROTATION_0);  // held as it is made: wider than high
        assertFalse(UIUtil.isDefaultPortrait());
        // An angle of -1 maps to Orientation.None.
        assertEquals(UIUtil.Orientation.None, UIUtil.Orientation.getOrientation(-1));
    }
}
