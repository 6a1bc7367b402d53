package ru.ralvitor.rtpcsc;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.AnyThread;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class RtPcsc {
    private static native void setNativeAppContext(Application appContext);

    private static final AtomicReference<Application> appContext = new AtomicReference<Application>(null);

    private RtPcsc() {
        // Disabled constructor.
    }

    /**
     * Sets app context in native code.
     * <p> It can be called only once, additional calls will be no-op.
     * <p> If errors occur during native call, the exception will be logged and method will return false.
     *
     * @param context appContext.
     * @return <b>true</b> on success, <b>false</b> otherwise.
     */
    @SuppressWarnings("UnusedReturnValue")
    @AnyThread
    public static boolean setAppContext(Context context) {
        if (context == null) {
            return false;
        }

        // The application context is stored rather than the given context, so an Activity is not
        // kept alive by the static reference.
        final Application application = (Application) context.getApplicationContext();

        // Only the first caller gets to load the library. If loading fails, appContext stays set,
        // so later calls return true without retrying.
        if (appContext.compareAndSet(null, application)) {
            try {
                System.loadLibrary("rtconnection");
                RtPcsc.setNativeAppContext(application);
            } catch (Error | Exception e) {
                Log.e(RtPcsc.class.getName(),
                        "An error occurred during setAppContext - Ralvitor usage will not be possible. " +
                                "Please contact Technical Support: hotline@vendor.example.",
                        e);
                return false;
            }
        }

        return true;
    }

    @AnyThread
    static Context requireContext() {
        // Throws NullPointerException until setAppContext has set the context.
        return Objects.requireNonNull(appContext.get(), "Context is not set, call setAppContext() first");
    }
}
