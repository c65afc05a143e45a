/*
 * Recognises card brands from the leading digits of a card number and formats numbers and dates as
 * they are typed. getType tries brand patterns in a fixed order. formatNumber strips spaces and
 * gets the brand's length limit, digit groups and icon through getFormat. It then inserts spaces
 * between groups and sets the icon on an optional ImageView, while formatDate inserts a slash
 * after the first two characters. All members are static and keep no state.
 */
package com.renneren.util;

import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.renneren.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CreditCards {
    /**
     * Each pattern tests only a prefix, with .* accepting any rest, so a partial number already
     * identifies the brand.
     */
    public static final String VISA = "^4.*";
    public static final String VISA_ELECTRON = "^(4026|417500|4508|4844|491(3|7)).*";
    public static final String MASTER_CARD = "^5[1-5].*";
    public static final String AMEX = "^3[47].*";
    public static final String DISCOVER = "^(6011|622(12[6-9]|1[3-9][0-9]|[2-8][0-9]{2}|9[0-1][0-9]|92[0-5]|64[4-9])|65).*";
    public static final String DINERS = "^36.*";
    public static final String DINERS_CARTE_BLANCHE = "^30[0-5].*";
    public static final String JCB = "^35(2[89]|[3-8][0-9]).*";

    public static final int VISA_ICON = R.drawable.card_visa;
    public static final int AMEX_ICON = R.drawable.card_amex;
    public static final int MASTER_CARD_ICON = R.drawable.card_master;
    public static final int DINERS_ICON = R.drawable.card_diners;
    public static final int CREDENTIAL_ICON = R.drawable.card_credencial;

    /**
     * Keys of the map built by getFormat and read back by formatNumber.
     */
    private static final String LIMIT = "limit";
    private static final String GROUPS = "format";
    private static final String ICON = "icon";

    /**
     * Returns the first brand whose pattern matches, in the order written, or null when none does;
     * patterns are compiled on each call and spaces are not removed here, so formatNumber strips
     * them first.
     */
    public static CreditCardType getType(String cardNumber) {
        if (Pattern.compile(VISA).matcher(cardNumber).matches()) {
            return CreditCardType.VISA;
        }
        if (Pattern.compile(VISA_ELECTRON).matcher(cardNumber).matches()) {
            return CreditCardType.VISA_ELECTRON;
        }
        if (Pattern.compile(MASTER_CARD).matcher(cardNumber).matches()) {
            return CreditCardType.MASTER_CARD;
        }
        if (Pattern.compile(AMEX).matcher(cardNumber).matches()) {
            return CreditCardType.AMEX;
        }
        if (Pattern.compile(DISCOVER).matcher(cardNumber).matches()) {
            return CreditCardType.DISCOVER;
        }
        if (Pattern.compile(DINERS).matcher(cardNumber).matches()) {
            return CreditCardType.DINERS;
        }
        if (Pattern.compile(DINERS_CARTE_BLANCHE).matcher(cardNumber).matches()) {
            return CreditCardType.DINERS_CARTE_BLANCHE;
        }
        if (Pattern.compile(JCB).matcher(cardNumber).matches()) {
            return CreditCardType.JCB;
        }
        return null;
    }

    @NonNull
    private static Map<String, Object> getFormat(CreditCardType type) {
        Map<String, Object> format = new HashMap<>();
        if (CreditCardType.VISA.equals(type)) {
            format.put(LIMIT, 16);
            format.put(GROUPS, new int[]{4, 4, 4, 4});
            format.put(ICON, VISA_ICON);
        } else if (CreditCardType.MASTER_CARD.equals(type)) {
            format.put(LIMIT, 19);
            format.put(GROUPS, new int[]{4, 4, 4, 4, 3});
            format.put(ICON, MASTER_CARD_ICON);
        } else if (CreditCardType.AMEX.equals(type)) {
            format.put(LIMIT, 15);
            format.put(GROUPS, new int[]{4, 6, 5});
            format.put(ICON, AMEX_ICON);
        } else if (CreditCardType.DINERS.equals(type)) {
            format.put(LIMIT, 14);
            format.put(GROUPS, new int[]{4, 4, 4, 2});
            format.put(ICON, DINERS_ICON);
        }
        return format;
    }

    /**
     * Returns 0 for types without an icon; CREDENTIAL has an icon here although getType never
     * returns it.
     */
    public static int getResourceIcon(CreditCardType type) {
        switch (type) {
            case VISA:
                return VISA_ICON;
            case AMEX:
                return AMEX_ICON;
            case MASTER_CARD:
                return MASTER_CARD_ICON;
            case DINERS:
                return DINERS_ICON;
            case CREDENTIAL:
                return CREDENTIAL_ICON;
            default:
                return 0;
        }
    }

    @NonNull
    public static String formatNumber(ImageView icon, String number) {
        // The icon is cleared first so it stays empty for empty input or an unknown brand.
        if (icon != null) icon.setImageDrawable(null);
        number = number.replaceAll(" ", "");
        StringBuilder result = new StringBuilder("");
        if (!number.isEmpty()) {
            int groupStart = 0, groupEnd = 0;
            try {
                // For an unknown brand the map is empty, so unboxing the missing ICON or LIMIT
                // value throws and the catch returns the stripped number unformatted.
                Map<String, Object> format = getFormat(CreditCards.getType(number));
                if (icon != null) icon.setImageResource((Integer) format.get(CreditCards.ICON));
                int limit = (Integer) format.get(CreditCards.LIMIT);
                if (number.length() > limit) {
                    number = number.substring(0, limit);
                }
                for (int groupSize : (int[]) format.get(CreditCards.GROUPS)) {
                    groupEnd += groupSize;
                    if (groupEnd >= number.length()) {
                        result.append(number.substring(groupStart, number.length()));
                        break;
                    }
                    result.append(number.substring(groupStart, groupEnd) + " ");
                    groupStart = groupEnd;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (icon != null) icon.setImageDrawable(null);
                // Unknown card type: return the number without formatting
                return number;
            }
        }
        return result.toString();
    }

    @NonNull
    public static String formatDate(String date) {
        date = date.replaceAll("/", "");
        StringBuilder result = new StringBuilder("");
        if (!date.isEmpty()) {
            int groupStart = 0, groupEnd = 0;
            if (date.length() > 4) {
                date = date.substring(0, 4);
            }
            groupEnd += 2;
            if (groupEnd < date.length()) {
                result.append(date.substring(groupStart, groupEnd) + "/" + date.substring(groupEnd, date.length()));
            } else {
                result.append(date.substring(groupStart, date.length()));
            }
        }
        return result.toString();
    }

    public enum CreditCardType {VISA, VISA_ELECTRON, MASTER_CARD, AMEX, DISCOVER, DINERS, DINERS_CARTE_BLANCHE, JCB, CREDENTIAL}

}
