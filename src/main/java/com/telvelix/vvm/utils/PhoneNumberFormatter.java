/*
 * Turns SIP addresses or raw numbers into phone-number strings using libphonenumber: E.164 for SIP
 * use, national or international form for display, and as-you-type formatters for input. Both
 * format methods first strip SIP decoration through convertSipAddressToPhoneNumber. If the number
 * cannot be parsed, each format method returns its input instead of throwing; formatForUI can
 * instead return the quoted display name.
 */
package com.telvelix.vvm.utils;

import android.text.TextUtils;

import com.telvelix.acl.model.Country;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberFormatter {

    public static String formatForSip(final String number, final Country region) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // The region's string form is used as the region code; a stripped value without a
            // leading plus is read as a national number of that region.
            Phonenumber.PhoneNumber parsed = util.parse(convertSipAddressToPhoneNumber(number), region.toString());
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // Any parse failure passes the original SIP string through unchanged, so callers may
            // get a non-E.164 value.
            Log.i("PhoneNumberFormatter.formatForSip()", String.format("Phone number %s is invalid for country %s. Returning as is.", number, region));
            return number;
        }
    }

    public static String formatForUI(final String previousNumber, final String region) {
        String phoneNumberString = previousNumber;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // Bare digits get a SIP prefix with a plus, so "15551234567" becomes
            // "<sip:+15551234567" and is then parsed as an international number. A null input
            // throws here and falls through to the catch block, which returns null.
            if (!phoneNumberString.startsWith("<sip")) {
                phoneNumberString = "<sip:+" + phoneNumberString;
            }
            Phonenumber.PhoneNumber parsedPhoneNumber = util.parse(convertSipAddressToPhoneNumber(phoneNumberString), region);
            // Numbers from another country, e.g. a +44 number with region "US", are shown in
            // international form; same-country numbers use the shorter national form.
            if (parsedPhoneNumber.getCountryCode() != util.getCountryCodeForRegion(region)) {
                Log.i("---------------------------------------  INTERNATIONAL");
                return util.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } else {
                Log.i("---------------------------------------  NATIONAL");
                return util.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            }
        } catch (Exception e) {
            Log.i("PhoneNumberFormatter.formatForUI()", String.format("Phone number %s is invalid for country %s. Returning as is.", previousNumber, region));
            // Fall back to the display name in front of the SIP address, without surrounding quotes
            if (!TextUtils.isEmpty(previousNumber) && previousNumber.contains("<sip")) {
                phoneNumberString = previousNumber .substring(0, previousNumber .indexOf("<sip"));
                if (phoneNumberString.startsWith("\"")) {
                    phoneNumberString = phoneNumberString.substring(1);
                }
                int index = phoneNumberString.indexOf("\"");
                // The index > 0 check keeps a quote that sits first after stripping, so an empty
                // quoted name is not cut to "".
                if (phoneNumberString.contains("\"") && index > 0) {
                    phoneNumberString = phoneNumberString.substring(0, index);
                }
                return phoneNumberString;
            }
            return previousNumber;
        }
    }

    public static AsYouTypeFormatter getAsYouTypeFormatter(Country region) {
        // Uses name() as the region code, where formatForSip uses toString().
        return PhoneNumberUtil.getInstance().getAsYouTypeFormatter(region.name());
    }

    private static String convertSipAddressToPhoneNumber(String phoneNumberOrSipAddress) {
        if (Strings.isNullOrEmpty(phoneNumberOrSipAddress)) {
            return "";
        }

        String sipAddress = phoneNumberOrSipAddress;

        if (phoneNumberOrSipAddress.contains("_")) {
            sipAddress = phoneNumberOrSipAddress.split("_")[0];
        }

        String phoneNumber = sipAddress;

        if (sipAddress.contains("@")) {
            phoneNumber = sipAddress.split("@")[0];
        }

        if (phoneNumber.contains("<sip:")) {
            return phoneNumber.substring(phoneNumber.indexOf("<sip:") + 5);
        }

        return phoneNumber;
    }
}
