package com.elvalio.itelmobiledialer.util;

import com.hbb20.CCPCountry;

import java.util.List;

/**
 * Parallel arrays of the countries the picker library knows: ISO codes (lower case), dialing
 * codes (digits only), English names and flag drawables.
 */
public final class CountryIndex {
    public static final String[] isoCodes;
    public static final String[] dialingCodes;
    public static final String[] names;
    public static final int[] flagIds;

    static {
        List<CCPCountry> countries = CCPCountry.getLibraryMasterCountriesEnglish();
        int size = countries.size();
        isoCodes = new String[size];
        dialingCodes = new String[size];
        names = new String[size];
        flagIds = new int[size];
        for (int i = 0; i < size; i++) {
            CCPCountry country = countries.get(i);
            isoCodes[i] = country.getNameCode().toLowerCase();
            dialingCodes[i] = country.getPhoneCode();
            names[i] = country.getName();
            flagIds[i] = country.getFlagID();
        }
    }

    /** Index of the country with this ISO code, ignoring case, or -1. */
    public static int findIsoIndex(String iso) {
        for (int i = 0; iso != null && i < isoCodes.length; i++) {
            if (isoCodes[i].equalsIgnoreCase(iso)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first country with this dialing code, given as "+<code>" or "<code>", or -1. */
    public static int findIndex(String code) {
        String digits = code == null ? "" : code.replace("+", "");
        for (int i = 0; i < dialingCodes.length; i++) {
            if (dialingCodes[i].equals(digits)) {
                return i;
            }
        }
        return -1;
    }
}
