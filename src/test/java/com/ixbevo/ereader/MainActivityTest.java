/*
 * Drives MainActivity through the launched app: searching and a book's buy button, a landing cover
 * opening the book detail with its preview and share, the feedback form both online and offline,
 * and starts without a network or with a config the server refuses. Each test starts with
 * StartApp.launch and moves the main looper and clock on through run or the AppTestUtil helpers.
 * It reads results from the view tree, Robolectric's shadows, shared preferences and the feedback
 * file. tearDown clears static state that would otherwise reach the next test: the connectivity
 * forward and the default book shelf.
 */
package com.ixbevo.ereader;

import static com.ixbevo.ereader.AppTestUtil.click;
import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.page;
import static com.ixbevo.ereader.AppTestUtil.tab;
import static com.ixbevo.ereader.AppTestUtil.texts;
import static com.ixbevo.ereader.AppTestUtil.tile;
import static com.ixbevo.ereader.AppTestUtil.views;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartApp.run;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.InputFilter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Model.Feedback;
import com.ixbevo.magazine.model.BookShelf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.PublisherServer;
import standin.StartApp;

/** The store's search and buy button, book detail, the info tab's guide and feedback form, and an offline or config-less start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Without this, the next test's Application would register its connectivity forward while
        // this one's is still in place.
        dropForward();
        // Clearing the static default shelf keeps one test's owned books out of the next.
        BookShelf.defaultInstance = null;
    }

    @Test
    public void searchFindsBooksByTitleAndTheirBuyButtonAsksBillingWhichGrantsNothing() throws Exception {
        // BillingClient's messages are logged at verbose level so that billingSetups can count the
        // setup attempts in ShadowLog.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
        MainActivity main = (MainActivity) StartApp.launch();
        tab(main, R.id.action_search);
        run(2000);  // the list of all books arrives
        // The search field is still empty here, so this click must find nothing.
        main.findViewById(R.id.btnStartSearch).performClick();
        RecyclerView results = (RecyclerView) main.findViewById(R.id.searchDetailBottom);
        assertEquals(0, results.getAdapter().getItemCount());  // an empty query finds nothing
        ((EditText) main.findViewById(R.id.searchtext)).setText("入門");
        main.findViewById(R.id.btnStartSearch).performClick();
        // Lets the filtered results bind, so that their titles are in the view tree.
        run(100);
        List<String> texts = texts(main);
        // Only the title that contains the query may show; the other title, which does not contain
        // it, must be absent.
        assertTrue(texts.toString(), texts.contains("投資入門") && !texts.contains("香港經濟年鑑"));

        // The count before the click; comparing it with the count after proves that this click
        // started a billing setup, whatever earlier logs held.
        int setups = billingSetups();
        TextView buy = (TextView) main.findViewById(R.id.btn_EBookPrice);
        // findViewById returns the first buy button in the tree, and it shows the price with the
        // currency prefix.
        assertEquals("HK$68", buy.getText().toString());
        buy.performClick();
        run(500);
        assertTrue(billingSetups() > setups);  // the purchase looked for Play's billing service
        assertNull(BookShelf.getDefault().getIssues());  // and, finding none, nothing was granted
    }

    @Test
    public void aCoverOnTheLandingPageOpensTheBookDetailWithItsPreviewAndShare() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        main.findViewById(R.id.bookImage).performClick();  // the first book of the finance strip
        // Gives the detail page time to load the book's data and render it.
        run(1000);
        List<String> texts = texts(main);
        assertTrue(texts.toString(), texts.contains("ISBN : 9789620000011") && texts.contains("回顧香港經濟的主要數字與趨勢。"));
        RecyclerView preview = (RecyclerView) main.findViewById(R.id.bookPreview);
        assertEquals(2, preview.getAdapter().getItemCount());  // pages 1 and 2
        main.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, and the real share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the shop page's address with the book's reference id as its fragment.
        assertEquals("https://publish.example/ereader/web/shop/index.html#B001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackAnswersReachThePublisherAndTheUserIsTold() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        ViewGroup form = feedbackForm(main);
        // The nanoTime suffix makes this opinion unique, so the check on the feedback file below
        // matches only this submission.
        String opinion = "意見 " + System.nanoTime();
        // In layout order, the form's first two text fields are the opinion and the email.
        views(form, EditText.class).get(0).setText(opinion);
        views(form, EditText.class).get(1).setText("reader@example.com");
        click(form, "下一步");
        run(100);
        // The submit button belongs to the preview step that the next-step click opened.
        main.findViewById(R.id.button_submit).performClick();
        // The submission is a real HTTP request, so real time must pass; waitFor also moves the
        // looper clock on.
        waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提交成功", shadowOf(told).getMessage().toString());
        // The feedback as the server received it is read back from target/feedback.jsonl; the JSON
        // quoting checks that the opinion arrived as the information field.
        String kept = new String(Files.readAllBytes(new File("target/feedback.jsonl").toPath()), "UTF-8");
        assertTrue(kept.contains("\"information\":\"" + opinion + "\"") && kept.contains("reader@example.com"));
        // Confirming the success dialog must bring MainActivity back to the landing page.
        told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(500);
        assertTrue(page(main) instanceof LandingFragment);
    }

    @Test
    public void feedbackFormChecksItsAnswersAndOfflineKeepsThem() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        // This must run before the form is built, since the form takes its length limits from the
        // captured config when it lays out its fields.
        numericMaxlength("phone", 20);
        ViewGroup form = feedbackForm(main);
        List<EditText> fields = views(form, EditText.class);  // content, email, phone
        // The double 20.0 has become an integer length limit of 20, the first filter of the phone
        // field.
        assertEquals(20, ((InputFilter.LengthFilter) fields.get(2).getFilters()[0]).getMax());
        // With nothing filled in, the form refuses with its required-information message.
        assertRefused(form, "請填寫有關資料");
        fields.get(0).setText("字太小");
        fields.get(1).setText("reader@");
        // A content text is given now, so only the email without a domain can cause this refusal.
        assertRefused(form, "請輸入正確電郵地址");
        fields.get(1).setText("");
        // The email is cleared, so only the letter x in the phone number can cause this refusal.
        fields.get(2).setText("2345 678x");
        assertRefused(form, "請輸入正確電話號碼");
        // A plus sign, spaces and a hyphen pass the phone check, since the next step below goes on
        // to the preview.
        fields.get(2).setText("+852 2345-6789");
        views(form, Button.class).get(0).performClick();  // the device-info box, ticked at first: no device info
        click(form, "下一步");
        run(100);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes away only now, after the answers passed the checks, so it is the
        // submission that finds no network; no broadcast is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        // This is the last refusal dialog; waiting for any other dialog detects the one the submit
        // shows.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.button_submit).performClick();
        waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != refused);
        // Offline, the user is still told of success, while the answers are kept on the device.
        assertEquals("提交成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String kept = main.getSharedPreferences("Feedback", 0).getString("SaveFeedback", "");
        // The empty checkbox value records that the device-info box was unticked.
        assertTrue(kept, kept.contains("字太小") && kept.contains("+852 2345-6789") && kept.contains("\"checkbox\":\"\""));
    }

    @Test
    public void offlineStartUsesTheCachedOrElseTheBundledConfigAndShowsTheNoNetworkPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before launch, so the splash cannot fetch the config and must
        // fall back.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = (MainActivity) StartApp.launch();
        // This is the book-list address of the bundled src/main/assets/econfig.json, which the
        // test reads below.
        assertEquals("https://publish.example/ereader/service/API_BookList.php", CoreData.getAppJson().get(0).bookListURL);
        List<String> texts = texts(main);
        assertTrue(texts.toString(), texts.contains("尚未連線至互聯網"));

        // once an online start has cached a config, an offline start reads that one instead
        String bundled = new String(Files.readAllBytes(new File("src/main/assets/econfig.json").toPath()), "UTF-8");
        // Writes a copy of the bundled config with a changed book-list address into
        // Config.categoryPath; the changed address shows which copy the next start reads.
        Files.write(new File(Config.categoryPath, "econfig.json").toPath(), bundled.replace("API_BookList", "API_CachedList").getBytes("UTF-8"));
        // Setting up WelcomeActivity on its own reloads the config, and the device is still
        // offline.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("https://publish.example/ereader/service/API_CachedList.php", CoreData.getAppJson().get(0).bookListURL);
    }

    @Test
    public void aConfigTheServerRefusesIsTakenFromTheBundledOne() throws Exception {
        CoreData.setConfigData(new AppConfig()); // none yet, as in a new process
        // configStatus makes PublisherServer answer the config request with status 500.
        PublisherServer.start().configStatus(500);
        try {
            MainActivity main = (MainActivity) StartApp.launch();
            assertEquals("https://publish.example/ereader/service/API_BookList.php", CoreData.getAppJson().get(0).bookListURL);
            assertTrue(texts(main).toString(), texts(main).contains("所有(2)")); // the landing's strip, from the book list it names
        } finally {
            // Restores the normal status, so the config is served again after this test.
            PublisherServer.start().configStatus(200);
        }
    }

    /** The info tab's feedback tile opens the form. */
    private static ViewGroup feedbackForm(MainActivity main) throws Exception {
        tab(main, R.id.action_info);
        // Tile index 2 of the info grid is the feedback tile; getChildAt needs the layout pass
        // that tab's idle gave.
        tile(main, 2).performClick();
        run(100);
        return (ViewGroup) main.findViewById(R.id.feedback_root_view);
    }

    /** The form field's maxlength becomes a JSON number in the config that the form reads, which Gson gives as a double. */
    @SuppressWarnings("unchecked")
    private static void numericMaxlength(String code, double max) throws Exception {
        // Feedback keeps the config's more-info list in the static field moreInfo; a change to its
        // entries reaches the next form that is built.
        Field captured = Feedback.class.getDeclaredField("moreInfo");
        captured.setAccessible(true);
        for (AppConfig.MoreInfo info : (List<AppConfig.MoreInfo>) captured.get(null)) {
            // Only feedback entries carry a feedbackForm; any other entry iterates an empty list.
            for (Object field : "feedback".equals(info.type) ? info.details.feedbackForm : new ArrayList<>()) {
                // Each field is a map from the config's JSON, and the field whose code matches
                // gets the number as a Double.
                if (code.equals(((Map<String, Object>) field).get("code"))) {
                    ((Map<String, Object>) field).put("maxlength", max);
                }
            }
        }
    }

    /** The next step refuses the answers with the message, and the form stays. */
    private static void assertRefused(ViewGroup form, String message) throws Exception {
        click(form, "下一步");
        run(100);
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(told).getMessage().toString());
        // Dismissing the dialog leaves the form in front, so isShown checks that the form stayed
        // instead of moving to the preview step.
        told.dismiss();
        assertTrue(form.isShown());
    }

    private static int billingSetups() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingClient")) {
            // Each log line that starts a billing setup adds one; other BillingClient lines add
            // nothing.
            n += item.msg.startsWith("Starting in-app billing setup") ? 1 : 0;
        }
        return n;
    }
}
