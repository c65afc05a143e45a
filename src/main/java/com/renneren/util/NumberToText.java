/*
 * convertirLetras works by range and spells the remainder after each million, thousand or hundred
 * by recursion. The constructor ignores its argument. Negative input throws
 * ArrayIndexOutOfBoundsException at UNIDADES[numero].
 */
package com.renneren.util;

/** Spells a non-negative integer in Spanish words, e.g. 127 -> "ciento veintisiete". */
public class NumberToText {

	/**
	 * Spanish writes 0 to 29 as single words, so these numbers need no tens entry.
	 */
	private static final String[] UNIDADES = {"cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve",
			"diez", "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete", "dieciocho", "diecinueve",
			"veinte", "veintiuno", "veintidós", "veintitrés", "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve"};
	/**
	 * Indexes 0 to 2 stay empty because numbers below 30 never reach DECENAS.
	 */
	private static final String[] DECENAS = {"", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa"};
	private static final String[] CENTENAS = {"", "ciento", "doscientos", "trescientos", "cuatrocientos", "quinientos",
			"seiscientos", "setecientos", "ochocientos", "novecientos"};

	// The number is given again to convertirLetras.
	public NumberToText(int numero) {
	}

	public String convertirLetras(int numero) {
		if (numero < 30)
			return UNIDADES[numero];
		// For example, 47 gives DECENAS[4] + " y " + UNIDADES[7], which is "cuarenta y siete".
		if (numero < 100)
			return DECENAS[numero / 10] + (numero % 10 != 0 ? " y " + UNIDADES[numero % 10] : "");
		// Only exactly 100 is "cien"; 105 goes on to give "ciento cinco".
		if (numero == 100)
			return "cien";
		if (numero < 1000)
			return CENTENAS[numero / 100] + (numero % 100 != 0 ? " " + convertirLetras(numero % 100) : "");
		// For example, 21000 spells 21 as "veintiuno", which apocope shortens to give "veintiún
		// mil". Exactly 1000 starts with "mil" alone.
		if (numero < 1000000)
			return (numero / 1000 == 1 ? "mil" : apocope(convertirLetras(numero / 1000)) + " mil")
					+ (numero % 1000 != 0 ? " " + convertirLetras(numero % 1000) : "");
		return (numero / 1000000 == 1 ? "un millón" : apocope(convertirLetras(numero / 1000000)) + " millones")
				+ (numero % 1000000 != 0 ? " " + convertirLetras(numero % 1000000) : "");
	}

	// "veintiuno mil" -> "veintiún mil", "treinta y uno" -> "treinta y un".
	private static String apocope(String palabras) {
		// This case is checked first because "veintiuno" also ends in "uno", and the general rule
		// would drop the accent.
		if (palabras.endsWith("veintiuno"))
			return palabras.substring(0, palabras.length() - 3) + "ún";
		return palabras.endsWith("uno") ? palabras.substring(0, palabras.length() - 1) : palabras;
	}
}
