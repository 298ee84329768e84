package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorterix.android.AppDriver;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J36 crash reporting: an exception that ACRA handles (as it handles an uncaught one, without ending the process)
 * reaches the server as a crash log through AcraSender, followed by a CRASH trace naming the log.
 */
@RunWith(RobolectricTestRunner.class)
public class AcraSenderTest {

    static List<?> log(String id, String kind) {
        return (List<?>) ((Map<?, ?>) ((Map<?, ?>) new Gson().fromJson(AppDriver.get("log?id=" + id), Map.class)).get("result")).get(kind);
    }

    @Test
    public void anExceptionAcraHandlesReachesTheServerAsACrashLog() {
        AppDriver d = new AppDriver();
        d.signIn("Crash" + UUID.randomUUID().toString().substring(0, 5), "SOCIAL");
        String me = CommonBase.MyProfile.identifier;

        ACRA.getErrorReporter().handleException(new IllegalStateException("the beach is closed"));
        d.waitFor("the crash trace", () -> AppDriver.get("log?id=" + me).contains("\"CRASH\""));
        Map<?, ?> crash = (Map<?, ?>) log(me, "crashlogs").get(0);
        assertEquals("java.lang.IllegalStateException", crash.get("exception"));
        assertEquals(CommonBase.AppVersionName, crash.get("version"));
        assertTrue(crash.get("log").toString(), crash.get("log").toString().contains("STACK_TRACE:java.lang.IllegalStateException: the beach is closed"));
        Map<?, ?> trace = (Map<?, ?>) log(me, "traces").get(log(me, "traces").size() - 1);
        assertEquals("CRASH", trace.get("type"));
        assertEquals("1", trace.get("info"));
    }
}
