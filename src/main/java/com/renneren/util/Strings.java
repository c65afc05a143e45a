/*
 * Text helpers that check an e-mail against Android's address pattern and format numbers with dot
 * grouping and comma decimals.
 */
package com.renneren.util;

import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Strings {

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Groups thousands with dots, as in 12.500. */
	public static String formatDecimalNumberString(double number) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		symbols.setDecimalSeparator(',');
		// Keeps up to two decimals and drops them when zero, so 12500.456 gives "12.500,46".
		return new DecimalFormat("#,##0.##", symbols).format(number);
	}
}
