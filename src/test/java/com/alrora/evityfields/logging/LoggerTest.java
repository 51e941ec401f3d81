/*
 * Checks that the writer the app installs sends Logger lines to Android's log, as recorded by
 * Robolectric's ShadowLog: the Application's onCreate line, a warning, an error with its
 * throwable, and a state-machine transition logged during log in.
 */
package com.alrora.evityfields.logging;

import static org.junit.Assert.assertTrue;

import com.alrora.evityfields.AppTestBase;
import com.alrora.evityfields.Application;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoggerTest extends AppTestBase {

    @Test
    public void linesReachTheAndroidLogThatTheAppInstalls() {
        assertTrue(ShadowLog.getLogsForTag(Application.class.getSimpleName()).stream().anyMatch(log -> log.msg.equals("onCreate")));
        Logger.w("Tag", "warned");
        Logger.e("Tag", "failed", new IllegalStateException("cause"));
        assertTrue(ShadowLog.getLogsForTag("Tag").stream().anyMatch(log -> log.msg.equals("warned")));
        assertTrue(ShadowLog.getLogsForTag("Tag").stream().anyMatch(log -> log.msg.equals("failed") && log.throwable != null));

        logIn("solo");
        assertTrue(ShadowLog.getLogsForTag("AuthenticationStateMachine").stream()
                .anyMatch(log -> log.msg.equals("[Authenticating] to [LoggedIn]")));
    }
}
