/*
 * Covers IoUtil.download on a file URL and HttpTask's form post to a local HttpServer. A file read
 * comes back whole and has no content type. A form value full of special characters must reach the
 * server as a single pair, which URL-decodes back to the exact value.
 */
package com.ixbevo.util;

import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reading from URLs and posting forms. */
@RunWith(RobolectricTestRunner.class)
public class IoUtilTest {

    @After
    public void tearDown() {
        dropForward();
    }

    @Test
    public void aFilesAnswerHasNoContentType() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config_android.json");
        IoUtil.write(file, "{}", true);
        IoUtil.HttpResponse response = IoUtil.download("GET", file.toURI().toURL(), null, null, new Data(), 1, null);
        assertEquals("{}", new String(response.data.getBytes(), UTF_8));
        assertNull(response.getContentType());
    }

    @Test
    public void aPostedFormValueArrivesWhole() throws Exception {
        // The value holds '&', '=', a space, '+' and non-ASCII text, each of which changes a form
        // body unless it is encoded.
        String value = "a&b=c d+香港";
        String[] received = new String[1], answer = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received[0] = new String(IoUtil.toBytes(exchange.getRequestBody()), UTF_8);
            // The length 2 matches the "{}" body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/form";
            new HttpTask(url, Collections.singletonMap("t", value), data -> answer[0] = data).execute();
            // The answer arrives asynchronously, so the test polls for it.
            waitFor(5000, () -> answer[0] != null);
            assertEquals("{}", answer[0]);
            // read as a server reads a form: pairs split at '&', each decoded
            String[] pairs = received[0].split("&");
            // An unencoded '&' inside the value would split the body into two pairs.
            assertEquals(1, pairs.length);
            assertEquals("t=" + value, URLDecoder.decode(pairs[0], "UTF-8"));
        } finally {
            server.stop(0);
        }
    }
}
