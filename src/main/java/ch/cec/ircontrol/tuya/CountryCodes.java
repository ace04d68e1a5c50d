/*
 * Maps an ISO country to the telephone country code the cloud service uses, through
 * libphonenumber's region table.
 */
package ch.cec.ircontrol.tuya;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * The Tuya cloud names a country by its telephone country code ("41" for CH).
 */
public class CountryCodes {

    /**
     * Returns the telephone country code of an ISO 3166 country, or "" when the country is unknown.
     */
    public static String fromCountry(String isoCountry) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCountry);
        // libphonenumber answers 0 for a region it does not know, and that 0 becomes the empty
        // string.
        return code == 0 ? "" : String.valueOf(code);
    }
}
