/*
 * Expects Util.checkForInternetConnection to report true while a StandInServer is running and
 * false once it has been stopped. The result therefore follows whether that server answers. The
 * stop in finally runs before the second check.
 */
package com.zenratra.keosklib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckForInternetConnectionTest {

    @Test
    public void theConnectionIsThereWhileTheServerAnswers() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            assertTrue(Util.checkForInternetConnection());
        } finally {
            server.stop();
        }
        assertFalse(Util.checkForInternetConnection());
    }
}
