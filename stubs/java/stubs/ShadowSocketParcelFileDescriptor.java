package stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * Stand-in for the host (Robolectric): its ParcelFileDescriptor.fromSocket gives null, since it
 * cannot read a JVM socket's descriptor. This one hands over the socket's real descriptor, so the
 * SDK stand-in can keep the connection that ControlFFIR.SDK_SetOpenSocket made. The JVM's socket
 * shuts the connection down for writing when it closes, which Android's does not; a linger time of
 * 0 leaves the connection to the descriptor that the SDK stand-in keeps. The host's detachFd reads
 * owner tags that the JVM's FileDescriptor lacks; here it hands over the same descriptor, which the
 * socket still closes once the SDK stand-in has made its copy.
 * Registered in robolectric.properties; needs --add-opens java.base/java.net and java.base/java.io.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private int socketFd = -1;

    @RealObject
    private ParcelFileDescriptor realObject;

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) throws ReflectiveOperationException, SocketException {
        socket.setSoLinger(true, 0);
        Field implField = Socket.class.getDeclaredField("impl");
        implField.setAccessible(true);
        Method descriptorMethod = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
        descriptorMethod.setAccessible(true);
        FileDescriptor descriptor = (FileDescriptor) descriptorMethod.invoke(implField.get(socket));
        Field fdField = FileDescriptor.class.getDeclaredField("fd");
        fdField.setAccessible(true);

        ParcelFileDescriptor pfd = new ParcelFileDescriptor(descriptor);
        ShadowSocketParcelFileDescriptor shadow = Shadow.extract(pfd);
        shadow.socketFd = fdField.getInt(descriptor);
        return pfd;
    }

    @Override
    @Implementation
    protected int getFd() {
        return socketFd >= 0 ? socketFd : super.getFd();
    }

    /** As the platform's detachFd, leaves the wrapper closed, so that it no longer closes the descriptor. */
    @Implementation
    protected int detachFd() {
        ReflectionHelpers.setField(realObject, "mClosed", true);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realObject, "mGuard"), "close");
        return getFd();
    }
}
