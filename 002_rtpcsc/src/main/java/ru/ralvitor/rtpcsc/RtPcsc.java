package ru.ralvitor.rtpcsc;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.AnyThread;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class RtPcsc {
    private static final AtomicReference<Application> appContext = new AtomicReference<>(null);

    private RtPcsc() {}

    @SuppressWarnings("UnusedReturnValue")
    @AnyThread
    public static boolean setAppContext(Context context) {
        // Keeps the application context rather than the passed context, so an Activity or other
        // short-lived context is not retained.
        final Application appCtx = (Application) context.getApplicationContext();
        // Only the first call loads the native library and passes the context; later calls return
        // true without doing either again.
        if (appContext.compareAndSet(null, appCtx)) {
            try {
                System.loadLibrary("rtconnection");
                setNativeAppContext(appCtx);
            } catch (Error | Exception e) {
                Log.e(RtPcsc.class.getName(),
                        "An error occurred during setAppContext - Ralvitor usage will not be possible. " +
                                "Please contact Technical Support: helpdesk@support.example.",
                        e);
                return false;
            }
        }
        return true;
    }

    @AnyThread
    static Context requireContext() {
        // Fails with a NullPointerException if setAppContext has not been called.
        return Objects.requireNonNull(appContext.get(), "Context is not set, call setAppContext() first");
    }

    private static native void setNativeAppContext(Application context);
}
