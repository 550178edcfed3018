/*
 * Looks up a postal address for one latitude and longitude with the platform Geocoder, and answers
 * the waiting address call. The lookup asks for at most one result, and the reply joins the
 * address lines and adds the country code, country, city, postal code and street. A missing
 * geocoder, an empty result or any exception goes back to the same callback id as an error.
 */
package app.bridge;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

import org.json.JSONObject;

public final class ReverseGeocodeTask implements Runnable {
    public final EventBridge owner;
    public final String callbackId;
    public final double latitude;
    public final double longitude;

    public ReverseGeocodeTask(EventBridge eventBridge, String callbackId, double latitude, double longitude) {
        this.owner = eventBridge;
        this.callbackId = callbackId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void run() {
        EventBridge eventBridge = this.owner;
        double lat = this.latitude;
        double lon = this.longitude;
        try {
            if (!Geocoder.isPresent()) {
                eventBridge.sendError("address", callbackId, "geocoder_unavailable");
                return;
            }
            // getFromLocation blocks until the lookup finishes.
            List<Address> addresses = new Geocoder(eventBridge.activity, Locale.getDefault()).getFromLocation(lat, lon, 1);
            Address address = null;
            // A null list and an empty one both lead to not_found.
            if (addresses != null) {
                address = addresses.isEmpty() ? null : addresses.get(0);
            }
            if (address == null) {
                eventBridge.sendError("address", callbackId, "not_found");
            } else {
                // getMaxAddressLineIndex is inclusive and is -1 when there are no lines, which
                // gives an empty range and an empty address string.
                IntRange range = new IntRange(0, address.getMaxAddressLineIndex());
                ArrayList lines = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                IntIterator it = range.iterator();
                while (it.hasNext()) {
                    lines.add(address.getAddressLine(it.nextInt()));
                }
                // Lines are joined with a comma and a space and no limit, so lines A and B give
                // "A, B".
                final String joined = CollectionsKt.joinToString(lines, ", ", "", "", -1, "...", null);
                String countryCode = address.getCountryCode();
                // Missing parts are sent as empty strings, so every key is present in a successful
                // reply.
                if (countryCode == null) {
                    countryCode = "";
                }
                String countryName = address.getCountryName();
                if (countryName == null) {
                    countryName = "";
                }
                String locality = address.getLocality();
                if (locality == null) {
                    locality = "";
                }
                String postalCode = address.getPostalCode();
                if (postalCode == null) {
                    postalCode = "";
                }
                String thoroughfare = address.getThoroughfare();
                if (thoroughfare == null) {
                    thoroughfare = "";
                }
                final JSONObject reply = new JSONObject()
                        .put("ok", true)
                        .put("address", joined)
                        .put("countryCode", countryCode)
                        .put("country", countryName)
                        .put("city", locality)
                        .put("postalCode", postalCode)
                        .put("street", thoroughfare);
                Intrinsics.checkNotNullExpressionValue(reply, "put(...)");
                eventBridge.dispatchResult("address", callbackId, reply);
            }
        } catch (Exception e) {
            // Errors from the lookup, such as an IOException, are reported by class name alone.
            eventBridge.sendError("address", callbackId, e.getClass().getSimpleName());
        }
    }
}
