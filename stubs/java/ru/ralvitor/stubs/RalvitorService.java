/*
 * Stand-in for the Control Panel app's service ru.ralvitor/.RalvitorService, which can't be had
 * here. Like the service, makeConnectedSocket makes a real connected Unix socket pair, keeps the
 * service's end and hands out the other end.
 */
package ru.ralvitor.stubs;

import android.os.ParcelFileDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ralvitor.rtpcscapi.RtPcscApi;

public final class RalvitorService extends RtPcscApi.Stub {
    static {
        System.loadLibrary("ralvitorservice");
    }

    // The service's ends, in the order the sockets were made; kept so that they stay open.
    private final List<ParcelFileDescriptor> serviceEnds = new CopyOnWriteArrayList<>();

    private static native int[] socketPair();

    @Override
    public ParcelFileDescriptor makeConnectedSocket() {
        final int[] fds = socketPair();
        serviceEnds.add(ParcelFileDescriptor.adoptFd(fds[0]));
        return ParcelFileDescriptor.adoptFd(fds[1]);
    }

    /**
     * @return The service's end of the index-th socket made.
     */
    public ParcelFileDescriptor serviceEnd(int index) {
        return serviceEnds.get(index);
    }
}
