// The start: runs the app in Robolectric as a launcher tap would, with the stand-in publisher servers running, lets
// the splash pass and prints the texts that the activity shown after it displays. Its name matches none of
// Surefire's test patterns, so only the README's start command runs it (-Dtest=StartApp).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity shown = launch();
        System.out.println("---- " + shown.getClass().getSimpleName() + " shows:");
        for (String text : visibleTexts(shown.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }

    /**
     * Starts the stand-in, starts the launcher activity that the manifest declares (Robolectric has already made
     * the manifest's application), runs the clock with real time until that activity starts the next one, starts
     * it in turn and lets it settle: its network answers and images arrive while the clock runs.
     */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** As launch(), with the given intent for the launcher activity (e.g. a link's). */
    public static Activity launch(Intent intent) throws Exception {
        PublisherServer.start();
        Activity splash = start(intent);
        Intent next = null;
        for (long waited = 0; next == null && waited < 20000; waited += 50) {
            run(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError(splash.getClass().getSimpleName() + " started no activity within 20 s");
        }
        Activity shown = start(next);
        // At least 3 s, then until the texts shown have not changed for 1 s (at most 20 s).
        List<String> last = visibleTexts(shown.getWindow().getDecorView());
        for (long waited = 0, still = 0; waited < 20000 && (waited < 3000 || still < 1000); waited += 100) {
            run(100);
            List<String> now = visibleTexts(shown.getWindow().getDecorView());
            still = now.equals(last) ? still + 100 : 0;
            last = now;
        }
        return shown;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets ms of real time pass, for the network, and as much of the main looper's clock. */
    public static void run(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The non-empty texts of the shown TextViews under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
