/*
 * Picks, once when the class loads, a way to unmap direct ByteBuffers that fits the running JRE
 * and shares it as BUFFER_CLEANER. On version 8 or lower it looks up method handles for
 * sun.misc.Cleaner.clean and sun.nio.ch.DirectBuffer.cleaner. On later versions it binds
 * Unsafe.invokeCleaner to the Unsafe singleton. Any lookup failure goes to FatalErrorHandler.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.JreVersion;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/** Abstraction to unmap the file based memory mapping with several OpenJDK versions. */
public abstract class BufferCleaner {
    public static final BufferCleaner BUFFER_CLEANER = JreVersion.jreVersion <= 8
            ? createCleanerBased()
            : createUnsafeBased();

    private static BufferCleaner createCleanerBased() {
        MethodHandle cleaner_cleanMethodHandle = null;
        MethodHandle directByteBuffer_cleanerMethodHandle = null;

        try {
            Class cleanerClass = Class.forName("sun.misc.Cleaner");
            cleaner_cleanMethodHandle = MethodHandles.lookup().findVirtual(cleanerClass, "clean",
                    MethodType.methodType(void.class));

            // This handle takes a DirectBuffer and returns its Cleaner, which the clean handle
            // above can then run.
            directByteBuffer_cleanerMethodHandle = MethodHandles.lookup().findVirtual(Class.forName("sun.nio.ch.DirectBuffer"),
                    "cleaner", MethodType.methodType(cleanerClass));
        } catch (Throwable t) {
            FatalErrorHandler.handle(t);
        }

        return new CleanerBufferCleaner(directByteBuffer_cleanerMethodHandle, cleaner_cleanMethodHandle);
    }

    private static BufferCleaner createUnsafeBased() {
        MethodHandle unmapMethodHandle = null;
        try {
            Class unsafeClass = Class.forName("sun.misc.Unsafe");
            MethodHandle invokeCleaner = MethodHandles.lookup().findVirtual(unsafeClass, "invokeCleaner",
                    MethodType.methodType(void.class, ByteBuffer.class));
            Field theUnsafeField = unsafeClass.getDeclaredField("theUnsafe");
            // theUnsafe is private, so it must be made accessible before it is read; get(null)
            // works because the field is static.
            theUnsafeField.setAccessible(true);
            Object theUnsafeObject = theUnsafeField.get(null);
            // bindTo fixes the receiver, so the stored handle takes only the ByteBuffer to unmap.
            unmapMethodHandle = invokeCleaner.bindTo(theUnsafeObject);

        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException
                | SecurityException e) {
            FatalErrorHandler.handle(e);
        }
        assert unmapMethodHandle != null : "Failed to set unmapMethodHandle.";
        return new UnsafeBufferCleaner(unmapMethodHandle);
    }

    /** <em>Unmap</em> the specified direct buffer. */
    public abstract void clean(ByteBuffer directBuffer) throws ErrorResponseException;
}
