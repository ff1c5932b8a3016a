package com.elvalio.itelmobiledialer.util;

/**
 * One country of the picker, known by its lower-case ISO code.
 */
public final class Country {
    public final String isoCode;

    Country(String isoCode) {
        this.isoCode = isoCode;
    }
}
