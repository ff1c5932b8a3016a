package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The countries keyed by their lower-case ISO code.
 */
public final class CountryMap {
    public static final Map<String, Country> countries = new HashMap<>();

    static {
        for (int i = 0; i < CountryIndex.isoCodes.length; i++) {
            countries.put(CountryIndex.isoCodes[i], new Country(CountryIndex.isoCodes[i]));
        }
    }
}
