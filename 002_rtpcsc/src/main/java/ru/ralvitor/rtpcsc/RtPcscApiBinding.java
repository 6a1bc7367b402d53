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
    long CONNECTION_TIMEOUT_MS = 10000;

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
    static RtPcscApiBinding makeRtPcscBinding(Context context) throws Exception {
        // Service callbacks run on the main thread, so waiting here from the main thread would
        // block them until the timeout.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Calling blocking API (librtpcsc.so) from main thread");
        }
        // A one-slot list lets the callbacks replace the result. It starts as a failure so a
        // wakeup without a callback never reads an empty slot.
        final List<Result<RtPcscApi>> result = new ArrayList<>(1);
        result.add(Result.failure(new IllegalStateException("Internal error")));
        final ReentrantLock lock = new ReentrantLock();
        final Condition connectionCompleted = lock.newCondition();
        final ServiceConnection serviceConnection = new ServiceConnection() {
            @MainThread
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The result is stored before signalling. The lock hand-off makes it visible to
                // the waiting thread.
                result.set(0, Result.success(RtPcscApi.Stub.asInterface(service)));
                lock.lock();
                connectionCompleted.signal();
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
                connectionCompleted.signal();
                lock.unlock();
            }
        };
        // The lock is taken before binding so the callback's signal cannot arrive before await
        // starts waiting. The callback blocks on the lock until await releases it.
        lock.lock();
        try {
            final boolean bindReturn = context.bindService(
                    new Intent(RtPcscApi.class.getName()).setComponent(new ComponentName("ru.ralvitor", "ru.ralvitor.RalvitorService")),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            if (!bindReturn) {
                throw new IllegalStateException("Cannot bind RalvitorService");
            }
            if (!connectionCompleted.await(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Service connection timed out");
            }
        } catch (Exception e) {
            // Unbinds on refusal, timeout or interrupt so a failed attempt leaves no binding
            // behind.
            context.unbindService(serviceConnection);
            throw e;
        } finally {
            lock.unlock();
        }
        final int serviceSocket;
        try {
            // detachFd hands the descriptor's ownership to the caller, so closing the binding does
            // not close it.
            serviceSocket = result.get(0).getOrThrow().makeConnectedSocket().detachFd();
        } catch (Exception e) {
            context.unbindService(serviceConnection);
            throw new IllegalStateException("Cannot acquire service socket", e);
        }
        final RtPcscApiBinding binding = new RtPcscApiBinding() {

            @Override
            public int getSocket() {
                return serviceSocket;
            }

            @Override
            public void close() {
                // Only releases the service binding; the socket returned by getSocket stays open.
                context.unbindService(serviceConnection);
            }
        };
        return binding;
    }

    /**
     * @return Descriptor for client socket that is connected to the service.
     */
    int getSocket();
}
