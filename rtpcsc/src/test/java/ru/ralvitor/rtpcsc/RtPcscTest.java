/*
 * Checks that setAppContext accepts an application and keeps it for requireContext, and that it
 * returns false for null.
 */
package ru.ralvitor.rtpcsc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtPcscTest {
    @Test
    public void setAppContextKeepsTheApplicationAndLoadsTheLibrary() {
        final Application application = RuntimeEnvironment.getApplication();

        assertTrue(RtPcsc.setAppContext(application));
        // assertSame requires the very object that was passed in, not an equal one.
        assertSame(application, RtPcsc.requireContext());
    }

    @Test
    public void setAppContextRefusesNull() {
        assertFalse(RtPcsc.setAppContext(null));
    }
}
