/*
 * Scripted "link" and "call" steps drive the host's deep-link module, and the tests check the
 * EVENT_HANDLE_URL events it emits, each carrying the URL split into scheme, host, port, path,
 * query and fregment. Each test first clears the links stored on the DeepLink singleton so that
 * links left by another test are not delivered.
 */
package com.draleno.deeplink;

import static org.junit.Assert.assertEquals;

import com.draleno.HostTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class DeepLinkTest extends HostTest {
    @Test
    public void linkBeforeObservingArrivesOnStartWithItsParts() {
        DeepLink.getInstance().clearDeepLinks();
        // A link that arrives before startObserving emits nothing yet; it is held and delivered as
        // the startObserving call's only output.
        assertEquals(Collections.emptyList(), run("link myapp://open.host/item?id=7"));

        assertEquals(Arrays.asList("event EVENT_HANDLE_URL [{\"url\":\"myapp://open.host/item?id=7\","
                + "\"scheme\":\"myapp\",\"host\":\"open.host\",\"port\":null,\"path\":\"/item\","
                + "\"query\":\"id=7\",\"fregment\":null}]"), run("call RNDeepLink.startObserving []"));
    }

    @Test
    public void linkWhileObservingArrivesAtOnceAndNoneAfterStop() {
        DeepLink.getInstance().clearDeepLinks();
        step("call RNDeepLink.startObserving []");

        // Absent parts come out as null, and the port is a number rather than a string.
        assertEquals(Arrays.asList("event EVENT_HANDLE_URL [{\"url\":\"https://a.b:8080#top\","
                + "\"scheme\":\"https\",\"host\":\"a.b\",\"port\":8080,\"path\":null,"
                + "\"query\":null,\"fregment\":\"top\"}]"), run("link https://a.b:8080#top"));

        step("call RNDeepLink.stopObserving []");
        assertEquals(Collections.emptyList(), run("link https://a.b/later"));
    }
}
