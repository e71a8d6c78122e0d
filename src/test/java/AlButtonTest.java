/*
 * Drives AlButton applets the way a host would, using an AppletStub against a loopback HttpServer
 * that is created for each test, then checks the applet's label and the requests it sent. The
 * server records each request as one string and replies with whatever answer holds at that moment,
 * so a test changes the device's reply by assigning answer. Label and request changes happen
 * asynchronously, so the tests wait on them with await.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.swing.JLabel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs AlButton as its host does, with a loopback HTTP server playing the device. */
public class AlButtonTest {
    private static final String NO_ALARM = "00000000000";

    private HttpServer device;
    /**
     * Volatile because the server's handler thread reads it while the test thread assigns it.
     */
    private volatile String answer = NO_ALARM;
    /** One entry a request: "METHOD path body". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Every applet that start() creates, so stopAll destroys them all even when a test fails
     * midway.
     */
    private final List<AlButton> applets = new ArrayList<>();

    @Before
    public void startDevice() throws Exception {
        // Port 0 lets the system pick a free port, and start() reads the actual port back for the
        // code base.
        device = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        device.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which an empty answer needs,
            // because 0 would mean a chunked body.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        device.start();
    }

    @After
    public void stopAll() {
        applets.forEach(AlButton::destroy);
        device.stop(0);
    }

    private AlButton start(String... params) throws Exception {
        // Defaults that later name/value pairs override; for example, start("UID", "a") replaces
        // dev1 with a.
        Map<String, String> values = new HashMap<>(Map.of("UID", "dev1", "COL_NOALM", "#C0C0C0",
                "COL_LABEL_OFF", "#006400", "COL_LABEL_ON", "#FF0000", "LABEL_OFF", "No alarm", "LABEL_ON", "ALARM"));
        // Parameters come as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) values.put(params[i], params[i + 1]);
        URL codeBase = new URL("http://localhost:" + device.getAddress().getPort() + "/");
        AlButton applet = new AlButton();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return values.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applets.add(applet);
        applet.start();
        return applet;
    }

    private static JLabel label(AlButton applet) {
        // Assumes the applet's label is its first component.
        return (JLabel) applet.getComponent(0);
    }

    private static boolean shows(JLabel label, String text, int foreground) {
        return label.getText().equals(text) && label.getForeground().equals(new Color(foreground));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives each condition 20 seconds, checked every 20 ms, before failing with the awaited
        // name.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("no " + what);
            Thread.sleep(20);
        }
    }

    private int polls(String uid) {
        // Entries end with the trimmed body, so " UID=a" matches only uid a; an entry ending in
        // UID=ba does not match it.
        return (int) requests.stream().filter(r -> r.endsWith(" UID=" + uid)).count();
    }

    @Test
    public void noAlarmShowsLabelOff() throws Exception {
        JLabel label = label(start());
        await("LABEL_OFF", () -> shows(label, "No alarm", 0x006400));
        assertEquals(new Color(0xC0C0C0), label.getBackground());
    }

    @Test
    public void alarmBlinksLabelOnUntilCleared() throws Exception {
        answer = "01000000000";
        JLabel label = label(start());
        await("LABEL_ON", () -> shows(label, "ALARM", 0xFF0000));
        // Seeing the foreground switch to the background colour and back shows the alarm label
        // blinking.
        await("blink off", () -> shows(label, "ALARM", 0xC0C0C0));
        await("blink on", () -> shows(label, "ALARM", 0xFF0000));
        answer = NO_ALARM;
        await("LABEL_OFF again", () -> shows(label, "No alarm", 0x006400));
    }

    @Test
    public void stopAndDestroyEndPolling() throws Exception {
        AlButton stopped = start("UID", "a");
        AlButton destroyed = start("UID", "b");
        await("polls", () -> polls("a") > 0 && polls("b") > 0);
        stopped.stop();
        destroyed.destroy();
        Thread.sleep(3000); // past the current sleep and any poll in flight
        // If the count stays the same over the next 3 seconds, neither applet still polls.
        int total = requests.size();
        Thread.sleep(3000);
        assertEquals(total, requests.size());
        int before = polls("a");
        stopped.start(); // as a host does when the page is shown again
        // Needing more than one new poll shows polling resumes after start, not just a single
        // leftover request.
        await("polls after start", () -> polls("a") > before + 1);
        // A restart must reuse the existing label instead of adding a second one.
        assertEquals(1, stopped.getComponentCount());
    }

    @Test
    public void pollPostsUidToPrefixedPathAndEmptyAnswerLeavesLabel() throws Exception {
        answer = "";
        JLabel label = label(start("UID", "dev7", "pathPrefix", "/site/a"));
        await("two polls", () -> requests.size() >= 2);
        // The handler trims the body, so the entry holds UID=dev7 without a trailing newline.
        assertEquals("POST /site/a/cgi-bin/devalarm.cgi UID=dev7", requests.get(0));
        assertEquals("01234567890123456", label.getText());
    }

    @Test
    public void timeoutSetsPeriodOnlyInsideItsRange() throws Exception {
        start("UID", "inside", "TIMEOUT", "3000");
        start("UID", "above", "TIMEOUT", "180000");
        start("UID", "below", "TIMEOUT", "500");
        Thread.sleep(8500);
        // For example, with inside at 3 and above at 9, the assertion gets 6 ≤ 9.
        int inside = polls("inside"), above = polls("above"), below = polls("below");
        // 1000 ms polls come about three times as often as 3000 ms ones, and as often as each other.
        assertTrue(requests.toString(), inside > 0 && 2 * inside <= above && 2 * below < 3 * above);
    }
}
