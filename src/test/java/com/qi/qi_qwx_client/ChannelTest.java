/*
 * Checks the three reply kinds the channel gives Dart: success with a list for getPluginLogs, an
 * error coded PROTOCOL_UNAVAILABLE for startProtocolHost, and notImplemented for an unknown method
 * name.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Dart;
import host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Test
    public void channelAnswersAsDartCallsIt() {
        MainActivity activity = Host.launch(null);
        Dart dart = new Dart(activity);

        Dart.Reply logs = dart.call("getPluginLogs", null);
        assertEquals("ok", logs.kind);
        assertTrue(logs.value instanceof List);

        Dart.Reply protocol = dart.call("startProtocolHost", null);
        assertEquals("error", protocol.kind);
        assertEquals("PROTOCOL_UNAVAILABLE", protocol.code);

        assertEquals("notImplemented", dart.call("noSuchMethod", null).kind);
    }
}
