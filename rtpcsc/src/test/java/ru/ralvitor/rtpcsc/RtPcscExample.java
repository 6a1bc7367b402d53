/*
 * Runs the library's whole flow once and prints each result to standard output instead of
 * asserting it. The test thread installs the package, registers the stub service and sets the
 * application context. It then starts a worker thread that opens two scopes, reads a message
 * through the first socket, tries to reopen the first scope and closes both, while the test thread
 * runs the main looper until the worker ends. A final advance of the looper clock lets the delayed
 * unbinds happen before the number of bound connections is printed.
 */
package ru.ralvitor.rtpcsc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ru.ralvitor.stubs.RalvitorService;

/**
 * The README's example: the host's part around the library, run by
 * {@code mvn -q -B -ntp test -Dtest=RtPcscExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class RtPcscExample {
    /**
     * Two distinct scope addresses, each opened and closed on its own.
     */
    private static final long FIRST_SCOPE = 0x7f00a000L;
    private static final long SECOND_SCOPE = 0x7f00b000L;

    @Test
    public void run() throws Exception {
        // The stand-in Control Panel, visible as the real app would be on a device.
        final Application application = RuntimeEnvironment.getApplication();
        final PackageInfo controlPanel = new PackageInfo();
        controlPanel.packageName = "ru.ralvitor";
        shadowOf(application.getPackageManager()).installPackage(controlPanel);
        final RalvitorService service = new RalvitorService();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("ru.ralvitor", "ru.ralvitor.RalvitorService"), service);

        // The app's one call.
        System.out.println("setAppContext: " + RtPcsc.setAppContext(application));

        // What the native code does, from a worker thread, while this thread runs the main looper.
        final Thread nativeCode = new Thread(() -> {
            try {
                // Each open blocks this worker thread until the main looper, run by the loop
                // below, delivers the connection.
                System.out.println("open first: " + BindingsStorage.open(FIRST_SCOPE));
                System.out.println("open second: " + BindingsStorage.open(SECOND_SCOPE));
                final int socket = BindingsStorage.getSocket(FIRST_SCOPE);
                System.out.println("getSocket first: " + socket);
                System.out.println("getSocket second: " + BindingsStorage.getSocket(SECOND_SCOPE));

                // FIRST_SCOPE was opened first, so the first socket the stub made is its socket
                // and its service end is index 0.
                new FileOutputStream(service.serviceEnd(0).getFileDescriptor())
                        .write("hello".getBytes(StandardCharsets.US_ASCII));
                final FileDescriptor client = new FileDescriptor();
                ReflectionHelpers.setField(client, "fd", socket);
                final byte[] read = new byte[5];
                final int count = new FileInputStream(client).read(read);
                System.out.println("read through first: " + new String(read, 0, count, StandardCharsets.US_ASCII));

                // Reopening an address that is still open is expected to return false and keep the
                // existing binding.
                System.out.println("open first again: " + BindingsStorage.open(FIRST_SCOPE));
                BindingsStorage.close(FIRST_SCOPE);
                BindingsStorage.close(SECOND_SCOPE);
                System.out.println("getSocket first after close: " + BindingsStorage.getSocket(FIRST_SCOPE));
                System.out.println("getSocket second after close: " + BindingsStorage.getSocket(SECOND_SCOPE));
            } catch (Exception e) {
                // Failures are only printed, so the test passes even when a step throws.
                e.printStackTrace();
            }
        });
        nativeCode.start();
        while (nativeCode.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            // join(1) waits at most 1 ms, so the looper keeps getting turns while the worker
            // blocks.
            nativeCode.join(1);
        }
        // Three seconds is the delay after which close unbinds, so both bindings should be gone
        // before the count is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("still bound after 3 s: " + shadowOf(application).getBoundServiceConnections().size());
    }
}
