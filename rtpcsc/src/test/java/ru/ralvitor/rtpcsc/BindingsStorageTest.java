/*
 * Checks BindingsStorage's open, getSocket and close against a RalvitorService stub that
 * Robolectric hands out when the application binds to its component. setUp makes the package
 * visible and registers a new stub before each test. The open helper runs each call on a worker
 * thread while the main looper turns. assertConnected proves that a socket is live by writing at
 * the service's end and reading at the client's end.
 */
package ru.ralvitor.rtpcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import ru.ralvitor.stubs.RalvitorService;

@RunWith(RobolectricTestRunner.class)
public class BindingsStorageTest {
    /**
     * Payload that assertConnected sends through a socket; only its length and bytes are compared.
     */
    private static final byte[] APDU = {0x00, (byte) 0xA4, 0x04, 0x00};

    private Application application;
    private RalvitorService service;

    @Before
    public void setUp() {
        RtPcsc.setAppContext(RuntimeEnvironment.getApplication());
        // RtPcsc keeps the first Application of the JVM, so that one is the one to set up.
        application = (Application) RtPcsc.requireContext();
        // Without this package installed, open is expected to fail, as the second test shows by
        // removing it.
        final PackageInfo controlPanel = new PackageInfo();
        controlPanel.packageName = "ru.ralvitor";
        shadowOf(application.getPackageManager()).installPackage(controlPanel);
        service = new RalvitorService();
        // A new stub per test, so serviceEnd(0) is the end of the first socket made in that test.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("ru.ralvitor", "ru.ralvitor.RalvitorService"), service);
    }

    @Test
    public void openGivesASocketConnectedToTheService() throws Exception {
        assertTrue(open(1));

        assertConnected(service.serviceEnd(0), BindingsStorage.getSocket(1));
    }

    @Test
    public void openFailsWithoutControlPanelAndOnMainThread() throws Exception {
        // Called directly, this runs on the test thread, which is Robolectric's main thread, where
        // open is expected to return false.
        assertFalse(BindingsStorage.open(2));

        shadowOf(application.getPackageManager()).removePackage("ru.ralvitor");
        assertFalse(open(3));
        // Neither failed call may leave a service bound.
        assertEquals(0, shadowOf(application).getBoundServiceConnections().size());
    }

    @Test
    public void secondOpenOfAnAddressFailsAndKeepsTheFirstBinding() throws Exception {
        assertTrue(open(4));
        final int socket = BindingsStorage.getSocket(4);

        // A second open of an address that is already open returns false without binding again or
        // replacing its socket.
        assertFalse(open(4));

        assertEquals(socket, BindingsStorage.getSocket(4));
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
        assertConnected(service.serviceEnd(0), socket);
    }

    @Test
    public void getSocketOfAnAddressNeverOpenedIsMinusOne() {
        assertEquals(-1, BindingsStorage.getSocket(5));
    }

    @Test
    public void closeForgetsAtOnceAndUnbindsAfterThreeSeconds() throws Exception {
        assertTrue(open(6));

        // close drops the address's socket at once, so the same address can be reopened straight
        // away while the old binding lingers.
        BindingsStorage.close(6);
        assertEquals(-1, BindingsStorage.getSocket(6));
        assertTrue(open(6));
        assertNotEquals(-1, BindingsStorage.getSocket(6));

        assertEquals(2, shadowOf(application).getBoundServiceConnections().size());
        // The old binding is unbound only when a full 3000 ms have passed on the main looper's
        // clock: 2999 ms leave both bindings, and one more ms leaves only the reopened one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(2, shadowOf(application).getBoundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
    }

    // open waits for a connection that the main looper delivers, so it runs on a worker thread, as
    // from the native code, while this test thread runs the main looper.
    private static boolean open(long scopeAddress) throws Exception {
        // get later rethrows any exception from open, wrapped in an ExecutionException.
        final FutureTask<Boolean> task = new FutureTask<>(() -> BindingsStorage.open(scopeAddress));
        new Thread(task).start();
        while (!task.isDone()) {
            // Each turn runs the main looper's pending work, such as the connection callback that
            // open waits for, and the 1 ms sleep keeps the loop from spinning.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return task.get();
    }

    // Bytes written at the service's end must be read from the descriptor that getSocket gave.
    private static void assertConnected(ParcelFileDescriptor serviceEnd, int socket) throws IOException {
        new FileOutputStream(serviceEnd.getFileDescriptor()).write(APDU);
        // A plain FileDescriptor reads the socket without taking it over.
        final FileDescriptor client = new FileDescriptor();
        // The raw descriptor int from getSocket goes into the FileDescriptor's private fd field by
        // reflection.
        ReflectionHelpers.setField(client, "fd", socket);
        final byte[] read = new byte[APDU.length];
        // One read is expected to return all four bytes that the service end wrote.
        assertEquals(APDU.length, new FileInputStream(client).read(read));
        assertArrayEquals(APDU, read);
    }
}
