/*
 * Replaces Geocoder's lookups for every test. setPlace builds one Address from a pipe-separated
 * string and keeps it in a static list, and getFromLocation returns that list for any point in
 * range. The reset hook empties the list between tests so a place never carries over.
 */
package com.garvora.shell;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the phone's geocoding service behind android.location.Geocoder: it answers every point
 * with the one place the host set (launcher command {@code place}), or with nothing. As Robolectric's
 * own ShadowGeocoder, but with the answer kept for the Geocoder the app makes itself.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    private static final List<Address> places = new ArrayList<>();

    /** street|city|postal code|country|country code */
    public static void setPlace(String text) {
        // Padding with four pipes and the split limit of -1 keep at least five fields even when
        // the text has fewer: "A|B" becomes A, B and then empty strings, so p[4] always exists.
        String[] p = (text + "||||").split("\\|", -1);
        Address a = new Address(Locale.getDefault());
        a.setThoroughfare(p[0]);
        a.setLocality(p[1]);
        a.setPostalCode(p[2]);
        a.setCountryName(p[3]);
        a.setCountryCode(p[4]);
        a.setAddressLine(0, p[0]);
        // Postal code then city, trimmed so that a missing postal code leaves just the city.
        a.setAddressLine(1, (p[2] + " " + p[1]).trim());
        a.setAddressLine(2, p[3]);
        places.clear();
        places.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude or longitude out of range");
        }
        // Returns a new list of at most maxResults entries; it is empty before any setPlace, after
        // reset, or with maxResults 0.
        return new ArrayList<>(places.subList(0, Math.min(maxResults, places.size())));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
