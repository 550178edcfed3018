/*
 * Produces daemon threads named fhta-zxing, so these threads do not keep the JVM running.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class ZxingThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "fhta-zxing");
        thread.setDaemon(true);
        return thread;
    }
}
