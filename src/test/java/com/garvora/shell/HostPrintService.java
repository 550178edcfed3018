/*
 * Replaces PrintManager.print so that starting a print returns a PrintJob instead of reaching a
 * system print service.
 */
package com.garvora.shell;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the system's print service (Robolectric has none): it takes the print job the app starts and
 * answers with a job, as the system does before showing its print dialog.
 */
@Implements(PrintManager.class)
public class HostPrintService {
    /**
     * The PrintManager this shadow belongs to; Robolectric injects it, and it is handed to the
     * job.
     */
    @RealObject private PrintManager real;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(name);
        info.setAttributes(attributes);
        // PrintJob is built by reflection from the info and the manager. The adapter is never
        // called, so no layout or write callbacks reach the app.
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, real));
    }
}
