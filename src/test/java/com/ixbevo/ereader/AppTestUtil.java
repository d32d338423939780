package com.ixbevo.ereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.NotificationCenter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;

import standin.StartApp;

/** Helpers that the tests share: the app's tabs and pages, its view tree, the clock and the owned books. */
public class AppTestUtil {

    /** The next test's Application registers the connectivity forward afresh; this one's must go first. */
    public static void dropForward() {
        NotificationCenter.getDefaultNotificationCenter().unregisterBroadcastForward(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /** Makes the given catalogue books owned, as the purchased-books service's answer does. */
    public static void own(String... bookRefIds) {
        List<Object> ebooks = new ArrayList<>();
        for (String id : bookRefIds) {
            // Each book gets identifier "E" + id and a zip named after the id. For example,
            // own("B001") gives identifier "EB001" and a download URL ending in books/B001.zip.
            ebooks.add(MapUtil.toMap("bookRefId", id, "identifier", "E" + id, "isbn", id, "name", "香港經濟年鑑",
                    "sellingDate", "20170301 000000", "issueDate", "20170301 000000",
                    "downloadURL", "https://publish.example/ereader/books/" + id + ".zip"));
        }
        BookShelf.getDefault().setIssues(Issue.create(ebooks), false);
    }

    /** The connection changes to network (null: none) and the system tells the app; returns the one it had. */
    public static NetworkInfo connection(Activity shown, NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) shown.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before the change so the caller can restore the earlier connection afterwards.
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        // Setting the shadow alone notifies nobody. The broadcast is what the app's receivers
        // react to.
        shown.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 500 ms of looper time lets the receivers run.
        idle(500);
        return before;
    }

    /** Starts the splash as the launcher does and lets it load the config and pass; returns its intent for MainActivity. */
    public static Intent splash() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Waits in real time, up to 15 s, for the config to load. The 5 s of looper time then let
        // the splash's posted work start MainActivity.
        waitFor(15000, () -> CoreData.getAppJson() != null);
        idle(5000);
        return shadowOf(welcome).getNextStartedActivity();
    }

    /**
     * A started server on a free loopback port, answering each request with answer(its path), or with the error status 500 where
     * that is null, each on a thread of its own.
     */
    public static HttpServer localServer(Function<String, byte[]> answer) throws IOException {
        // Port 0 lets the system pick a free port; read it back with getAddress. A backlog of 0
        // uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Daemon threads, so a server left running does not keep the test JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            byte[] body = answer.apply(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, as the 500 answer has none. Otherwise the exact length
            // is declared before the body is written.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response. Without it, the client keeps waiting.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Selects the bottom navigation's tab and lets its page show. */
    public static void tab(Activity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        idle(500);
    }

    /** The page that MainActivity shows. */
    public static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.maincontainer);
    }

    /** The info tab's tile i. */
    public static View tile(Activity main, int i) {
        // getChildAt reaches only the tiles the grid has laid out, so tile i must be on screen.
        // tab's idle gives the layout pass for that.
        return ((GridView) main.findViewById(R.id.gridview)).getChildAt(i).findViewById(R.id.moreinfolayout);
    }

    public static List<String> texts(Activity shown) {
        return StartApp.visibleTexts(shown.getWindow().getDecorView());
    }

    /** The views of the type under root, root included, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // Depth first, each parent before its children. click relies on this order to pick the
        // first match.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Clicks the first view under root that shows the label. */
    public static void click(View root, String label) {
        for (TextView v : views(root, TextView.class)) {
            // contentEquals compares the characters, so styled text still matches a plain label.
            if (label.contentEquals(v.getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError(label + " not found");
    }

    /** Runs what is due on the main looper in the next ms of its clock, including a layout pass. */
    public static void idle(long ms) {
        // Only the looper's clock moves, not real time. Answers from a real server therefore need
        // waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets real time and the clock run in steps of 100 ms until the condition holds, for the servers' answers (at most ms). */
    public static void waitFor(long ms, BooleanSupplier condition) {
        // The condition is checked after every step, so it gets at least one try even with ms = 0.
        // The time-out is noticed only after a step, so the wait can run over by about one step.
        for (long end = System.currentTimeMillis() + ms; ; ) {
            try {
                StartApp.run(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
