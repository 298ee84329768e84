/*
 * Answers geocoding from the three-row TOWNS table, which both lookups share through address(). A
 * name lookup returns the matching town with the town's own coordinates. A position lookup picks
 * the nearest town and returns the queried coordinates under that town's name. Neither lookup
 * reads maxResults.
 */
package com.dorterix.android;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoding service for the tests: Robolectric has none that answers a place name, so this
 * shadow answers from a few known towns (by name, and by the nearest town to a position).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * Columns are locality, country code, country name, latitude and longitude; the code reads
     * only indexes 3 and 4 as Double.
     */
    private static final Object[][] TOWNS = {
        { "Hamburg", "DE", "Germany", 53.5511, 9.9937 },
        { "Berlin", "DE", "Germany", 52.5200, 13.4050 },
        { "London", "GB", "United Kingdom", 51.5072, -0.1276 },
    };

    /**
     * Answering true lets callers that test Geocoder.isPresent() before geocoding go on to the
     * lookups below.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // A null name, or one matching no town, gives an empty list; the match trims and ignores
        // case, so " hamburg " finds Hamburg.
        List<Address> found = new ArrayList<>();
        for (Object[] t : TOWNS)
            if (name != null && name.trim().equalsIgnoreCase((String) t[0]))
                found.add(address(t, (Double) t[3], (Double) t[4]));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
        // Distance is plain Euclidean in degrees, not great-circle, and the strict < keeps the
        // earlier town on a tie; e.g. (52.0, 13.0) is about 0.66 from Berlin against 3.4 from
        // Hamburg. The list always holds exactly one address.
        Object[] best = TOWNS[0];
        for (Object[] t : TOWNS)
            if (Math.hypot((Double) t[3] - lat, (Double) t[4] - lng) < Math.hypot((Double) best[3] - lat, (Double) best[4] - lng))
                best = t;
        List<Address> found = new ArrayList<>();
        found.add(address(best, lat, lng));
        return found;
    }

    private static Address address(Object[] town, double lat, double lng) {
        // The address line reads like "Hamburg, Germany".
        Address a = new Address(Locale.ENGLISH);
        a.setLocality((String) town[0]);
        a.setCountryCode((String) town[1]);
        a.setCountryName((String) town[2]);
        a.setAddressLine(0, town[0] + ", " + town[2]);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }
}
