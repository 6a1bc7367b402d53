/*
 * Fills a gap of Robolectric's: there IoUtils.acquireRawFd, which ParcelFileDescriptor.detachFd
 * calls, fails. As on a device, it returns the descriptor's int and leaves the FileDescriptor
 * invalid.
 */
package ru.ralvitor.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIoUtils;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;

import libcore.io.IoUtils;

@Implements(value = IoUtils.class, isInAndroidSdk = false)
public class ShadowRawFdIoUtils extends ShadowIoUtils {
    @Implementation
    protected static int acquireRawFd(FileDescriptor fd) {
        final int raw = ReflectionHelpers.getField(fd, "fd");
        ReflectionHelpers.setField(fd, "fd", -1);
        return raw;
    }
}
