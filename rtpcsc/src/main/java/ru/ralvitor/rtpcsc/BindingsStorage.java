/*
 * Keeps one service binding per native scope address in a process-wide map: open creates and
 * stores it, getSocket reads its descriptor, and close removes it and unbinds on the main thread
 * after a delay. Failures are printed and become false or -1 instead of propagating.
 */
package ru.ralvitor.rtpcsc;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.WorkerThread;

import java.util.concurrent.ConcurrentHashMap;

@WorkerThread
final class BindingsStorage {
    private static final int FAIL = -1;
    private static final long UNBIND_DELAY_MS = 3000;
    private static final ConcurrentHashMap<Long, RtPcscApiBinding> bindings = new ConcurrentHashMap<>();

    private BindingsStorage() {
        // Disabled constructor.
    }

    /**
     * Returns false on any failure, including a duplicate address or a call from the main thread.
     */
    static boolean open(long scopeAddress) {
        try {
            final RtPcscApiBinding binding = RtPcscApiBinding.makeRtPcscBinding(RtPcsc.requireContext());

            // A second open for the same address keeps the first binding and releases the freshly
            // made one before reporting the clash.
            if (bindings.putIfAbsent(scopeAddress, binding) != null) {
                binding.close();
                // close() leaves the socket open and nobody gets this binding's socket.
                ParcelFileDescriptor.adoptFd(binding.getSocket()).close();
                throw new IllegalStateException("ScopeAddress already in use " + toUnsigned(scopeAddress));
            }
            return true;
        } catch (Exception e) {
            // The exception is swallowed here, so the interrupt flag is restored for the caller.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
            return false;
        }
    }

    static int getSocket(long scopeAddress) {
        try {
            final RtPcscApiBinding binding = bindings.get(scopeAddress);
            // An address that was never opened, or was already closed, yields -1.
            return binding != null ? binding.getSocket() : FAIL;
        } catch (Exception e) {
            e.printStackTrace();
            return FAIL;
        }
    }

    static void close(long scopeAddress) {
        try {
            // Removing the entry now frees the address for a new open at once, even though the
            // unbind itself runs three seconds later.
            final RtPcscApiBinding binding = bindings.remove(scopeAddress);
            if (binding != null) {
                // Close the binding on the main thread after a delay
                final boolean posted = new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        Log.v(BindingsStorage.class.getName(), "Delayed closing: " + toUnsigned(scopeAddress));
                        binding.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, UNBIND_DELAY_MS);
                if (!posted) {
                    throw new IllegalStateException("postDelayed() failed, address " + toUnsigned(scopeAddress));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String toUnsigned(long value) {
        // Unsigned division by ten: the shift makes the value non-negative, then dividing by five
        // finishes it; for 123, 61 / 5 is 12 and 123 - 120 leaves 3.
        final long quot = (value >>> 1) / 5;
        final long rem = value - quot * 10;
        // Below 10 the quotient is 0, which would print as a leading zero.
        if (quot == 0) {
            return Long.toString(rem);
        }
        return Long.toString(quot) + rem;
    }
}
