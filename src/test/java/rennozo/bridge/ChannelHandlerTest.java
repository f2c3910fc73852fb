/*
 * Tests ChannelHandler, which is built from a kind number and a target. With kind 0 and the bridge
 * as target, its onMethodCall serves the channel's methods. Its d runs the message handler picked
 * by the kind: the message comes as a list and the answer goes to a reply callback. Kinds 0 and 2
 * to 8 are covered: reading a data URL, sending a Message, encoding a certificate, view and
 * geolocation callbacks, registering instances, and the JavaScript setting. Its a checks a view
 * against a class array, and its b hands a key event's handled flag to an inner handler.
 */
package rennozo.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solreza.flutter.ha03.hag3.DartSide;
import com.solreza.flutter.ha03.hag3.HFNativeBridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelHandlerTest {
    private final List<Object> replies = new ArrayList<>();
    /**
     * Records each onMethodCall reply in replies: the success value, "code: message" for an error,
     * or "not implemented".
     */
    private final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            replies.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            replies.add(code + ": " + message);
        }

        @Override
        public void notImplemented() {
            replies.add("not implemented");
        }
    };

    private Object d(int kind, Object target, Object... message) {
        // Turns the arguments into the list that d expects and returns the newest reply. If d sent
        // no reply, this returns the reply from an earlier call, or throws when there is none.
        new ChannelHandler(kind, target).d(Arrays.asList(message), replies::add);
        return replies.get(replies.size() - 1);
    }

    @Test
    public void onMethodCallRunsTheChannelMethodsOnTheBridge() throws Exception {
        List<Object> events = new ArrayList<>();
        // DartSide builds a fresh app first, so getInstance() returns the bridge bound to that
        // engine. Calls through the handler then change the same device state and send to the same
        // event list.
        DartSide dart = new DartSide(events::add);
        ChannelHandler handler = new ChannelHandler(0, HFNativeBridge.getInstance());

        handler.onMethodCall(new MethodCall("allocate_device", Map.of("device_id", "R")), reply);
        handler.onMethodCall(new MethodCall("set_epd", Map.of("device_id", "R", "data", 2.5)), reply);
        // Both calls reply 0; only the allocation sends an event.
        assertEquals(List.of(0, 0), replies);
        assertEquals(List.of(Map.of("type", 0, "device_id", "R")), events);
        assertEquals(Map.of("epd", 2.5), dart.call("update", "device_id", "R"));

        handler.onMethodCall(new MethodCall("update", Map.of("device_id", "R")), reply);
        // update through the handler gives the same map as update through the channel.
        assertEquals(Map.of("epd", 2.5), replies.get(2));

        handler.onMethodCall(new MethodCall("allocate_device", Map.of("device_id", "R")), reply);
        handler.onMethodCall(new MethodCall("tune_active", Map.of("device_id", "X")), reply);
        handler.onMethodCall(new MethodCall("no_such_method", Map.of()), reply);
        // A duplicate allocation, an unknown id and an unknown method give device_exists,
        // no_device and notImplemented, with the id as the message; the refused allocation adds no
        // event.
        assertEquals(List.of("device_exists: R", "no_device: X", "not implemented"), replies.subList(3, 6));
        assertEquals(1, events.size());
    }

    @Test
    public void dSendsTheMessageAndRunsTheCallbacks() {
        List<Object> seen = new ArrayList<>();
        Message message = new Handler(Looper.getMainLooper(), m -> seen.add(m.what)).obtainMessage(9);
        // Kind 2 sends the Message and replies with a list holding null. The Handler's callback
        // runs only once the main looper is idled, which is why seen is checked after idle().
        assertEquals(Arrays.asList((Object) null), d(2, null, message));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(9), seen);

        WebChromeClient.CustomViewCallback hidden = () -> seen.add("hidden");
        // Kind 4 calls the callback's onCustomViewHidden.
        d(4, null, hidden);
        assertEquals("hidden", seen.get(1));

        android.webkit.GeolocationPermissions.Callback geolocation = (origin, allow, retain) -> seen.add(origin + allow + retain);
        // Kind 6 calls the geolocation callback with origin, allow and retain, taken from the list
        // in that order.
        d(6, null, geolocation, "https://a.example", true, false);
        assertEquals("https://a.example" + true + false, seen.get(2));
    }

    private static Certificate certificate(byte[] encoded) {
        // getEncoded returns the given bytes, or throws CertificateEncodingException when they are
        // null, so one helper drives both the success path and the error path of kind 3.
        return new Certificate("X.509") {
            @Override
            public byte[] getEncoded() throws CertificateEncodingException {
                if (encoded == null) {
                    throw new CertificateEncodingException("unreadable");
                }
                return encoded;
            }

            @Override
            public void verify(PublicKey key) {
            }

            @Override
            public void verify(PublicKey key, String sigProvider) {
            }

            @Override
            public String toString() {
                return "certificate";
            }

            @Override
            public PublicKey getPublicKey() {
                return null;
            }
        };
    }

    @Test
    public void dRepliesTheEncodedCertificateOrTheErrorWithItsCause() {
        // On success, kind 3 replies with a list whose first item is the encoded bytes.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) ((List<?>) d(3, null, certificate(new byte[] {1, 2}))).get(0));

        List<?> error = (List<?>) d(3, null, certificate(null));
        // On failure, kind 3 replies with an error list: the first item is RuntimeException, and
        // the third item's text names the CertificateEncodingException cause and its message.
        assertEquals("RuntimeException", error.get(0));
        assertTrue(error.get(2).toString().contains("CertificateEncodingException: unreadable"));
    }

    @Test
    public void dRegistersNewInstancesUnderTheDartId() {
        J0.l_2 host = new J0.l_2();
        // The host's instance manager, reached through a_3.c, keeps instances by their Dart-side
        // id.
        Map<Long, Object> instances = ((J0.d_2) host.a_3.c).instances;

        // Kind 5 stores a new instance for this host under the id 3.
        d(5, host, 3L);
        assertSame(host, ((J0.s_2) instances.get(3L)).host);

        // Kind 7 also takes a name: the stored instance holds both the name and the host.
        d(7, host, 4L, "bridge");
        J0.y_2 named = (J0.y_2) instances.get(4L);
        assertEquals("bridge", named.name);
        assertSame(host, named.host);
    }

    @Test
    public void dSetsJavaScriptAndReadsDataUrls() {
        WebSettings settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        // Kind 8 sets the JavaScript flag of the given settings.
        d(8, null, settings, true);
        assertTrue(settings.getJavaScriptEnabled());

        // Kind 0 decodes a data: URL whose header ends in ";base64": "aGk=" gives the bytes of
        // "hi".
        assertArrayEquals("hi".getBytes(), (byte[]) ((List<?>) d(0, null, "data:text/plain;base64,aGk=")).get(0));
        // Without base64, the payload is percent-decoded: %20 becomes a space, but "+" stays a
        // plus.
        assertArrayEquals("a b+".getBytes(), (byte[]) ((List<?>) d(0, null, "data:,a%20b+")).get(0));
    }

    @Test
    public void aMatchesTheListedViewClasses() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // a is true when one of the listed classes matches the view. A TextView matches {View,
        // TextView} but not {WebView}, and an empty array matches nothing.
        assertTrue(new ChannelHandler(0, new Class<?>[] {View.class, TextView.class}).a(view));
        assertFalse(new ChannelHandler(0, new Class<?>[] {WebView.class}).a(view));
        assertFalse(new ChannelHandler(0, new Class<?>[0]).a(view));
    }

    @Test
    public void bHandsOnWhetherTheKeyEventWasHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // The outer handler wraps an inner one whose target records each boolean it is given.
        ChannelHandler handler = new ChannelHandler(0, new ChannelHandler(0, (t0.w_2) handled::add));
        handler.b(new JSONObject("{\"handled\":true}"));
        handler.b(null);
        handler.b(new JSONObject("{}"));
        // b passes true only for a JSON reply whose handled is true; a null reply and a reply
        // without the key both give false.
        assertEquals(List.of(true, false, false), handled);
    }
}
