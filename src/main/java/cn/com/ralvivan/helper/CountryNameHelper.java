package cn.com.ralvivan.helper;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Names a country from its three-letter ISO 3166 code (the nationality field of the foreigner's
 * card), in Chinese, through java.util.Locale.
 */
public class CountryNameHelper {

    private static CountryNameHelper instance;

    /** lower-case ISO3 code -> two-letter code */
    private final HashMap<String, String> iso3ToIso2 = new HashMap<String, String>();

    private CountryNameHelper() {
        for (String iso2 : Locale.getISOCountries()) {
            try {
                iso3ToIso2.put(new Locale("", iso2).getISO3Country().toLowerCase(Locale.US), iso2);
            } catch (MissingResourceException e) {
                // a country without a three-letter code is left out
            }
        }
    }

    public static synchronized CountryNameHelper getInstance() {
        if (instance == null) {
            instance = new CountryNameHelper();
        }
        return instance;
    }

    /**
     * @return the country's Chinese name, or "" for a code that names no country
     */
    public String getCountryName(String iso3) {
        String iso2 = iso3 == null ? null : iso3ToIso2.get(iso3.trim().toLowerCase(Locale.US));
        if (iso2 == null) {
            return "";
        }
        return new Locale("", iso2).getDisplayCountry(Locale.SIMPLIFIED_CHINESE);
    }
}
