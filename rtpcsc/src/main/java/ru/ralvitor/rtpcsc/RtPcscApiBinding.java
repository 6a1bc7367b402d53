package ru.ralvitor.rtpcsc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.ralvitor.rtpcscapi.RtPcscApi;

/**
 * Binds to the Ralvitor app service and provides a socket connected to it.
 */
interface RtPcscApiBinding extends Closeable {
    String PCSC_PACKAGE_NAME = "ru.ralvitor";
    long CONNECTION_TIMEOUT_MS = 10_000;

    /**
     * Create Ralvitor app binding {@link ServiceConnection} and provide socket of the connection.
     * You need to call {@link RtPcscApiBinding#close()} to destroy the binding when you no longer need it.
     * <p>
     * Warning:
     * The call must not be run from main thread, because it blocks until the service is connected.
     * Throws:
     * 1) {@link IllegalStateException} - relevant description in exception's message.
     * 2) {@link TimeoutException} when app does not respond to the connection request in {@link RtPcscApiBinding#CONNECTION_TIMEOUT_MS} ms.
     *
     * @param context Application's context.
     * @return Binding with the service socket.
     * @throws Exception When the binding or the socket cannot be obtained.
     */
    @WorkerThread
    @SuppressWarnings("resource")
    static RtPcscApiBinding makeRtPcscBinding(Context context) throws Exception {
        // The wait below blocks until a callback on the main looper runs. Calling this on the main
        // thread would block until the timeout expires without ever connecting.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Calling blocking API (librtpcsc.so) from main thread");
        }
        if (!PackageManagerExtensions.isPackageInstalled(context.getPackageManager(), PCSC_PACKAGE_NAME)) {
            throw new IllegalStateException("Ralvitor Control Panel is not installed");
        }

        // One-slot holder that the main-thread callbacks can write to. It starts as a failure, so
        // it is not empty if no callback sets it.
        final List<Result<RtPcscApi>> result = new ArrayList<>(1);
        result.add(Result.failure(new IllegalStateException("Internal error")));

        final ReentrantLock lock = new ReentrantLock();
        final Condition serviceConnected = lock.newCondition();

        final ServiceConnection serviceConnection = new ServiceConnection() {
            @MainThread
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Written before the signal is sent under the lock. The lock handoff makes the
                // write visible to the waiting thread.
                result.set(0, Result.success(RtPcscApi.Stub.asInterface(service)));

                lock.lock();
                serviceConnected.signal();
                lock.unlock();
            }

            @MainThread
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @MainThread
            @Override
            public void onNullBinding(ComponentName name) {
                result.set(0, Result.failure(new IllegalStateException(
                        "Cannot bind RalvitorService, check that ru.ralvitor app version at least 1.10.0")));

                lock.lock();
                serviceConnected.signal();
                lock.unlock();
            }
        };

        // The lock is held from before bindService until await, so a callback cannot signal before
        // the waiter is waiting.
        lock.lock();
        try {
            final boolean bindResult = context.bindService(
                    new Intent(RtPcscApi.class.getName()).setComponent(
                            new ComponentName(PCSC_PACKAGE_NAME, PCSC_PACKAGE_NAME + ".RalvitorService")),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );

            if (!bindResult) {
                throw new IllegalStateException("Cannot bind RalvitorService");
            }
            // A callback that runs after the timeout still writes to result, but nothing reads it
            // any more.
            if (!serviceConnected.await(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Service connection timed out");
            }
        } catch (Exception e) {
            // Unbinding is needed after a failed bind too, or the connection would stay
            // registered.
            context.unbindService(serviceConnection);
            throw e;
        } finally {
            lock.unlock();
        }

        final int socket;
        try {
            // The detached descriptor is now owned by the caller. close() unbinds the service only
            // and does not close this socket.
            socket = result.get(0).getOrThrow().makeConnectedSocket().detachFd();
        } catch (Exception e) {
            context.unbindService(serviceConnection);
            throw new IllegalStateException("Cannot acquire service socket", e);
        }

        return new RtPcscApiBinding() {
            @Override
            public int getSocket() {
                return socket;
            }

            @Override
            public void close() {
                // Only releases the service binding; the socket returned by getSocket stays open.
                context.unbindService(serviceConnection);
            }
        };
    }

    /**
     * @return Descriptor for client socket that is connected to the service.
     */
    int getSocket();
}
