/*
 * Handles two kinds of permission request from the page, and acts only while the activity shows a
 * local page. Kind 0 asks for the microphone and passes the answer to a MediaPermissionHandler.
 * Any other kind reads a JSON array of permission names and maps each name to the Android
 * permissions that hasPermission accepts. It requests all of them in one call, and a
 * PermissionCallback then builds the reply from the name-to-permissions map. Checked JSON
 * exceptions are rethrown unchecked.
 */
package app.bridge;

import android.os.Build;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import org.json.JSONArray;

public final class PermissionRequestAction implements Function0 {
    /**
     * 0 for the microphone request; any other value for the list request.
     */
    public final int kind;
    public final EventBridge owner;
    /**
     * For kind 0, the id of the recording call; otherwise, the JSON array text of permission
     * names.
     */
    public final String payload;
    public final String callbackId;

    public PermissionRequestAction(EventBridge owner, String payload, String callbackId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
            case 0: {
                EventBridge bridge = this.owner;
                MainActivity activity = bridge.activity;
                if (activity.isLocalPage()) {
                    // When hasPermission rejects RECORD_AUDIO, the recording call gets an error
                    // and no system dialog is shown.
                    if (!activity.hasPermission("android.permission.RECORD_AUDIO")) {
                        bridge.sendError("recording", this.payload, "Microphone permission not enabled for this app");
                    } else {
                        /** The id of the call that started the request. */
                        String id = this.payload;
                        activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, false, new MediaPermissionHandler(bridge, id, this.callbackId));
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                /** The requested permissions, as a JSON array. */
                String permissions = this.payload;
                EventBridge bridge = this.owner;
                MainActivity activity = bridge.activity;
                if (activity.isLocalPage()) {
                    Object parsed;
                    // Text that is not a JSON array is treated as an empty array, so the callback
                    // then runs at once with an empty map instead of failing.
                    try {
                        parsed = new JSONArray(permissions);
                    } catch (Throwable error) {
                        parsed = ResultKt.createFailure(error);
                    }
                    JSONArray permissionArray = parsed instanceof Result.Failure ? null : (JSONArray) parsed;
                    if (permissionArray == null) {
                        permissionArray = new JSONArray();
                    }
                    // Covers indices 0 to length - 1; the range is empty for an empty array.
                    IntRange indices = ShellUtilsKt.until(0, permissionArray.length());
                    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indices, 10));
                    /** The Android permissions kept for each name received. */
                    LinkedHashMap grantedByName = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                    IntIterator iterator = indices.iterator();
                    while (iterator.hasNext()) {
                        int index = iterator.nextInt();
                        /** The requested name, such as `camera` or a full Android name. */
                        String permissionName = permissionArray.getString(index);
                        String name = permissionArray.getString(index);
                        Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                        /** The name in lower case, to recognise the aliases. */
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                        /** The Android permissions matching this name. */
                        Iterable alias;
                        // Aliases match in any letter case; activity, steps and notifications map
                        // to nothing on releases older than Q and TIRAMISU, where those runtime
                        // permissions do not exist.
                        switch (lowerName) {
                        case "activity":
                        case "steps":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                alias = ShellUtilsKt.wrapSingletonList("android.permission.ACTIVITY_RECOGNITION");
                            } else {
                                alias = CollectionsKt.emptyList();
                            }
                            break;
                        case "camera":
                            alias = ShellUtilsKt.wrapSingletonList("android.permission.CAMERA");
                            break;
                        case "audio":
                            alias = ShellUtilsKt.wrapSingletonList("android.permission.RECORD_AUDIO");
                            break;
                        case "notifications":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                alias = ShellUtilsKt.wrapSingletonList("android.permission.POST_NOTIFICATIONS");
                            } else {
                                alias = CollectionsKt.emptyList();
                            }
                            break;
                        case "microphone":
                            alias = ShellUtilsKt.wrapSingletonList("android.permission.RECORD_AUDIO");
                            break;
                        case "location":
                            // location asks for both precise and approximate access.
                            alias = CollectionsKt.listOf(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                            break;
                        default:
                            // Any other name passes through only if it already starts with
                            // android.permission., checked in its original case; a name such as
                            // foo maps to an empty list.
                            if (StringsKt.startsWith(permissionName, "android.permission.", false)) {
                                alias = ShellUtilsKt.wrapSingletonList(permissionName);
                            } else {
                                alias = CollectionsKt.emptyList();
                            }
                            break;
                        }
                        /** The permissions of this name that `hasPermission` accepts. */
                        ArrayList granted = new ArrayList();
                        // Permissions that hasPermission rejects are dropped, so a name can end
                        // with an empty list and then adds nothing to the request.
                        for (Object permission : alias) {
                            if (activity.hasPermission((String) permission)) {
                                granted.add(permission);
                            }
                        }
                        grantedByName.put(permissionName, granted);
                    }
                    // Flattens every list in the map's order; the LinkedHashSet below then drops
                    // repeats, so audio together with microphone asks for RECORD_AUDIO only once.
                    ArrayList allPermissions = new ArrayList();
                    for (Object values : grantedByName.values()) {
                        CollectionsKt.addAll(allPermissions, (Iterable) values);
                    }
                    /** All the kept permissions, without repeats. */
                    String[] pending = (String[]) CollectionsKt.toList(new LinkedHashSet(allPermissions)).toArray(new String[0]);
                    /** The callback called once the permissions are handled. */
                    PermissionCallback callback = new PermissionCallback(grantedByName, bridge, this.callbackId, 0);
                    // With nothing left to ask, the reply is built right away; otherwise the
                    // callback is wrapped in a ResultHandler and passed to requestPermissions.
                    if (pending.length == 0) {
                        callback.invoke();
                    } else {
                        activity.requestPermissions(pending, true, new ResultHandler(1, callback));
                    }
                }
                return Unit.INSTANCE;
            }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
