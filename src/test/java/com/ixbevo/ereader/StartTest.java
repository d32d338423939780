package com.ixbevo.ereader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsToTheLandingPageFilledFromTheServers() throws Exception {
        Activity shown = StartApp.launch();

        assertTrue(shown instanceof MainActivity);
        List<String> texts = StartApp.visibleTexts(shown.getWindow().getDecorView());
        // the "finance" book strip: its books and their count come from the book list service
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("財經", "香港經濟年鑑", "投資入門", "所有(2)")));
        // the icon row shows icons from the config's icon zip; the banner pager an image of the config's adv list
        assertNotNull(((ImageView) shown.findViewById(R.id.categoryitem)).getDrawable());
        assertNotNull(((ImageView) shown.findViewById(R.id.imageTop1)).getDrawable());
    }
}
