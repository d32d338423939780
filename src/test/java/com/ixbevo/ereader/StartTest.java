/*
 * Robolectric tests of app start-up: a plain launch, backing out of the splash, a book list the
 * server refuses, and a launch by link. Some tests launch through StartApp.launch, which returns
 * the activity finally shown; others build WelcomeActivity or MainActivity directly and call
 * PublisherServer.start themselves first. After every test, tearDown calls AppTestUtil.dropForward
 * so that no state carries into the next test.
 */
package com.ixbevo.ereader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Fragment.BookDetailFragment;
import com.ixbevo.ereader.Model.AppConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PublisherServer;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the next test starts from the same
        // state.
        AppTestUtil.dropForward();
    }

    @Test
    public void launcherLeadsToTheLandingPageFilledFromTheServers() throws Exception {
        Activity shown = StartApp.launch();

        // The launch must get past the splash, so the shown activity is MainActivity and not
        // WelcomeActivity.
        assertTrue(shown instanceof MainActivity);
        List<String> texts = StartApp.visibleTexts(shown.getWindow().getDecorView());
        // the "finance" book strip: its books and their count come from the book list service
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("財經", "香港經濟年鑑", "投資入門", "所有(2)")));
        // the icon row shows icons from the config's icon zip; the banner pager an image of the config's adv list
        assertNotNull(((ImageView) shown.findViewById(R.id.categoryitem)).getDrawable());
        // imageTop1 needs a drawable, which proves that a banner image was loaded and set.
        assertNotNull(((ImageView) shown.findViewById(R.id.imageTop1)).getDrawable());
    }

    @Test
    public void backingOutOfTheSplashOpensNothing() throws Exception {
        // This test builds the splash itself instead of using StartApp.launch, so it starts the
        // server first.
        PublisherServer.start();
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        splash.get().onBackPressed();
        // The full pause, stop and destroy sequence follows the back press, as a real back-out
        // would.
        splash.pause().stop().destroy();
        // Idling 5000 ms lets any start that the splash had delayed fire before the check, so an
        // empty result means nothing was opened.
        AppTestUtil.idle(5000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void aBookListTheServerRefusesLeavesItsStripEmpty() throws Exception {
        PublisherServer.start();
        // Resets the config before AppTestUtil.splash, which returns the intent for MainActivity.
        CoreData.setConfigData(new AppConfig()); // the config that an earlier test's splash loaded
        Intent toMain = AppTestUtil.splash();
        // Replaced after the splash has loaded the book lists but before MainActivity is built, so
        // the first strip requests this URL.
        CoreData.getAppJson().get(0).bookListURL = "https://publish.example/ereader/service/API_None.php"; // answered 404
        Activity shown = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        long end = System.currentTimeMillis() + 2000; // the strip's book list has been refused
        // The condition looks only at the clock, so this is a fixed 2000 ms wait (capped at 15000
        // ms), because a refused list shows no sign to wait for.
        AppTestUtil.waitFor(15000, () -> System.currentTimeMillis() > end);
        List<String> texts = AppTestUtil.texts(shown);
        assertTrue(texts.toString(), texts.contains("財經") && !texts.contains("香港經濟年鑑"));
    }

    @Test
    public void aLaunchLinksFirstPathSegmentOpensThatBooksDetailPage() throws Exception {
        // An explicit component plus ACTION_VIEW sends the link to the splash; the first path
        // segment here is EB001.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://publish.example/EB001/more"),
                RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        MainActivity shown = (MainActivity) StartApp.launch(link);

        assertTrue(AppTestUtil.page(shown) instanceof BookDetailFragment);
        List<String> texts = AppTestUtil.texts(shown);
        assertTrue(texts.toString(), texts.contains("ISBN : 9789620000011") && texts.contains("香港經濟年鑑"));
    }
}
