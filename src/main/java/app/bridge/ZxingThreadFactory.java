package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class ZxingThreadFactory implements ThreadFactory {
    public ZxingThreadFactory() {
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread it = new Thread(r, "fhta-zxing");
        // Daemon threads never keep the process alive on their own.
        it.setDaemon(true);
        return it;
    }
}
