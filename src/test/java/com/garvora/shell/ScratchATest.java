package com.garvora.shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ShellRunner.class)
public class ScratchATest {
    void dump(String when) {
        for (RecordingWebView.Call c : RecordingWebView.take()) System.out.println("SCRATCH " + when + " " + c.kind + " " + (c.arg.length() > 80 ? c.arg.substring(0, 80) : c.arg));
    }
    @Test public void t() {
        RecordingWebView.take();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        c.create(); dump("create");
        c.start(); dump("start");
        c.postCreate(null); dump("postCreate");
        c.resume(); dump("resume");
        c.visible(); dump("visible");
        ShadowLooper.idleMainLooper(); dump("idle");
    }
}
