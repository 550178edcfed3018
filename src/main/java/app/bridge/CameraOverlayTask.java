/*
 * Handles two kinds of two-argument callback, picked by mode. Mode 0 reacts to a camera-open
 * result for a BarcodeScanner. On failure it ends the scan with an error object. On success it
 * lays a scan overlay, a close button, a torch button and a localized hint over the camera
 * FrameLayout. Every other mode treats the call as a file picker result for an EventBridge,
 * collects the returned URIs and hands them to a background thread. JSON errors escape as
 * unchecked exceptions through sneakyThrow.
 */
package app.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

public final class CameraOverlayTask implements Function2 {
    /**
     * Selects the branch in invoke. Mode 0 needs a BarcodeScanner owner and a FrameLayout payload,
     * and any other mode needs an EventBridge owner and a String call id; a mismatch throws
     * ClassCastException at the cast.
     */
    public final int mode;
    public final Object owner;
    public final Object payload;

    /**
     * Argument order is owner, payload, then mode, which differs from the field order.
     */
    public CameraOverlayTask(Object owner, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        try {
            switch (this.mode) {
                case 0: {
                    BarcodeScanner scanner = (BarcodeScanner) this.owner;
                    FrameLayout frame = (FrameLayout) this.payload;
                    boolean opened = ((Boolean) first).booleanValue();
                    String error = (String) second;
                    // first carries whether the camera opened and second an optional error text; a
                    // failed open with a null error ends the scan with {"ok": false, "error":
                    // "camera_failed"}.
                    if (!opened) {
                        JSONObject scanResult = new JSONObject().put("ok", false).put("error", error == null ? "camera_failed" : error);
                        scanner.finishScan(scanResult);
                    } else {
                        // The full-size overlay is added first, so the buttons and hint added later draw above it.
                        frame.addView(new ScanFrameView(scanner), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // A TaskRunner for this frame and scanner is posted to the frame's message
                        // queue, so it runs later on the UI thread rather than inside this
                        // callback.
                        frame.post(new TaskRunner(frame, scanner, 0));
                        Activity activity = scanner.activity;
                        // Root insets are null while the decor view is not attached, so both
                        // insets fall back to 0 and the controls then sit at the screen edges.
                        WindowInsets ins = activity.getWindow().getDecorView().getRootWindowInsets();
                        int top = ins != null ? ins.getSystemWindowInsetTop() : 0;
                        int bottom = ins != null ? ins.getSystemWindowInsetBottom() : 0;
                        // Close button top-left, torch button top-right
                        BarcodeScanner.addButton(scanner, frame, top, bottom, "✕", Gravity.TOP | Gravity.START, new CancelResponder(0, scanner));
                        // Boxed flag, false at first, handed to the torch button's CallbackAdapter
                        // together with the scanner.
                        Ref.BooleanRef on = new Ref.BooleanRef();
                        BarcodeScanner.addButton(scanner, frame, top, bottom, "🔦", Gravity.TOP | Gravity.END, new CallbackAdapter(on, scanner, 0));
                        TextView hint = new TextView(activity);
                        // The hint text is chosen by the default locale's language code; an
                        // unmatched code, or a null one, gets the English text.
                        String pointHint = Locale.getDefault().getLanguage();
                        if (pointHint != null) {
                            switch (pointHint) {
                                case "ar":
                                    pointHint = "ضع الرمز داخل الإطار";
                                    break;
                                case "bn":
                                    pointHint = "কোডটি ফ্রেমের ভিতরে রাখুন";
                                    break;
                                case "de":
                                    pointHint = "Code in den Rahmen halten";
                                    break;
                                case "es":
                                    pointHint = "Coloca el código dentro del marco";
                                    break;
                                case "fr":
                                    pointHint = "Placez le code dans le cadre";
                                    break;
                                case "hi":
                                    pointHint = "कोड को फ्रेम के अंदर रखें";
                                    break;
                                case "id":
                                    pointHint = "Arahkan kode ke dalam bingkai";
                                    break;
                                // Java has long reported Indonesian under the legacy code in as
                                // well as id, so both codes map to the same text.
                                case "in":
                                    pointHint = "Arahkan kode ke dalam bingkai";
                                    break;
                                case "ja":
                                    pointHint = "コードを枠内に合わせてください";
                                    break;
                                case "pt":
                                    pointHint = "Posicione o código dentro da moldura";
                                    break;
                                case "ru":
                                    pointHint = "Поместите код в рамку";
                                    break;
                                case "ta":
                                    pointHint = "குறியீட்டை சட்டத்துக்குள் வைக்கவும்";
                                    break;
                                case "tr":
                                    pointHint = "Kodu çerçevenin içine getirin";
                                    break;
                                case "zh":
                                    pointHint = "将码放入框内";
                                    break;
                                default:
                                    pointHint = "Point the camera at a QR code or barcode";
                                    break;
                            }
                        } else {
                            pointHint = "Point the camera at a QR code or barcode";
                        }
                        hint.setText(pointHint);
                        hint.setTextColor(Color.WHITE);
                        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                        hint.setGravity(Gravity.CENTER);
                        // The margin of 96dp plus the bottom inset keeps the hint clear of the navigation bar.
                        FrameLayout.LayoutParams hintP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                        hintP.bottomMargin = scanner.dp(96) + bottom;
                        frame.addView(hint, hintP);
                    }
                    break;
                }
                // Any mode other than 0 lands here and handles a file picker result, with first as
                // the result code and second as the returned Intent.
                default: {
                    EventBridge bridge = (EventBridge) this.owner;
                    String id = (String) this.payload;
                    int resultCode = ((Integer) first).intValue();
                    Intent data = (Intent) second;
                    // A cancel, or a result without data, reports "cancelled".
                    if (resultCode != Activity.RESULT_OK || data == null) {
                        bridge.sendError("filePicked", id, "cancelled");
                        break;
                    }
                    // Multi-select results arrive as ClipData items, and each item's URI is
                    // collected in order.
                    ArrayList uris = new ArrayList();
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        int n = clip.getItemCount();
                        for (int k = 0; k < n; k++) {
                            uris.add(clip.getItemAt(k).getUri());
                        }
                    }
                    // A single pick arrives through getData and is appended only when it is not
                    // already among the clip items, so a URI reported both ways appears once.
                    // Example: clip items A and B with data A give [A, B]; no clip with data C
                    // gives [C].
                    Uri single = data.getData();
                    if (single != null && !uris.contains(single)) {
                        uris.add(single);
                    }
                    // The URIs, bridge and call id go to an ActionRunnable on a fresh thread, so
                    // this callback returns without waiting for that work.
                    new Thread(new ActionRunnable(uris, bridge, id, 3)).start();
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // JSONException is rethrown unchecked because the callback's invoke(Object, Object)
            // declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
