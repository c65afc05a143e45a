/*
 * Turns a free-text street address into spelled-out words: street-type, number and unit
 * abbreviations become full Spanish words, and digit runs become words through NumberToText.
 * toText works in two passes over space-separated tokens. The first pass splits digits from
 * letters with charSpacing and expands abbreviations from the static tables. The second pass
 * re-splits that output and converts each token that starts with a digit. isNumeric decides what
 * counts as a digit in both passes, and the tables are only read, so calls do not affect one
 * another.
 */
package com.renneren.util;

import android.util.Log;

import java.util.Locale;
import java.util.StringTokenizer;

public class AddressToText {
    /**
     * Each table lists lowercase forms of one abbreviation, with and without a trailing period;
     * matching uses equalsIgnoreCase, so "CLL" and "Cll." both hit calle, but a token must equal
     * an entry exactly, so "cll5" matches nothing.
     */
    private static String[] calle = {"cl", "cll", "kll", "cl.", "cll.", "kll."};
    private static String[] carrera = {"cr", "crr", "cra", "kr", "krr", "kra", "karrera", "cr.", "crr.", "cra.", "kr.", "krr.", "kra.", "karrera."};
    private static String[] diagonal = {"dg", "diag", "dgnal", "dg.", "diag.", "dgnal."};
    private static String[] transversal = {"tr", "tra", "trans", "trv", "tr.", "tra.", "trans.", "trv."};
    private static String[] avenida = {"av", "av."};
    private static String[] numero = {"#", "no", "num", "#.", "no.", "num."};
    private static String[] sur = {"s", "sr", "s.", "sr."};
    private static String[] apartamento = {"ap", "apt", "apto", "ap.", "apt.", "apto."};
    private static String[] interior = {"in", "int", "in.", "int."};
    private static String[] casa = {"csa", "csa."};
    private static String[] bloque = {"bl", "blq", "bl.", "blq."};
    private static String[] kilometro = {"km", "klm", "km.", "klm."};
    private static String[] extension = {"ex", "ext", "ex.", "ext."};


    /**
     * Runs toText on a fixed sample and prints the result to standard output.
     */
    public static void main(String whatever[]) {
        System.out.println("final: " + toText("a45b"));
    }

    /**
     * Returns the text lowercased with a leading space, since every token is appended after a
     * space; null or token-free input gives an empty string. Example: "Cll 45b # 10-20" yields
     * tokens Cll, 45b, #, 10, 20, and the first pass builds " calle 45 b  número 10  20 ". The
     * second pass then hands 45, 10 and 20 to NumberToText.
     */
    public static String toText(String address) {
        String finalString = "";
        String palabra;
        boolean ok;
        if (address != null) {
            String addres = address;
            // Padding "#" makes it a token of its own, so "45#10" yields 45, #, 10 and "#" hits
            // the numero table; hyphens become plain separators.
            addres = addres.replace("#", " # ");
            addres = addres.replace("-", " ");
            Log.v("palabr'''''", addres);
            // StringTokenizer drops empty tokens, so doubled spaces from the replacements are
            // harmless and every token has a character for charAt(0).
            StringTokenizer tokens = new StringTokenizer(addres, " ");
            Log.v("tokens;;;", String.valueOf(tokens.countTokens()));
            while (tokens.hasMoreTokens()) {
                palabra = tokens.nextToken();
                // A token starting with a digit is split into digit runs and single letters, e.g.
                // "45b" becomes "45 b "; the split text is appended as one piece and only broken
                // apart by the second pass.
                if (isNumeric(palabra.charAt(0))) {
                    palabra = charSpacing(palabra);
                }
                // Tables are tried in a fixed order and the first match wins; ok stops later
                // tables from being checked and keeps the token from also being appended raw.
                ok = false;
                for (String str : calle) {
                    if (palabra.equalsIgnoreCase(str)) {
                        finalString += " calle";
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    for (String str : carrera) {
                        if (palabra.equalsIgnoreCase(str)) {
                            finalString += " carrera";
                            ok = true;
                            break;
                        }
                    }
                    if (!ok) {
                        for (String str : transversal) {
                            if (palabra.equalsIgnoreCase(str)) {
                                finalString += " transversal";
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) {
                            for (String str : diagonal) {
                                if (palabra.equalsIgnoreCase(str)) {
                                    finalString += " diagonal";
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok) {
                                for (String str : avenida) {
                                    if (palabra.equalsIgnoreCase(str)) {
                                        finalString += " avenida";
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok) {
                                    for (String str : numero) {
                                        if (palabra.equalsIgnoreCase(str)) {
                                            finalString += " número";
                                            ok = true;
                                            break;
                                        }
                                    }
                                    if (!ok) {
                                        for (String str : apartamento) {
                                            if (palabra.equalsIgnoreCase(str)) {
                                                finalString += " apartamento";
                                                ok = true;
                                                break;
                                            }
                                        }
                                        if (!ok) {
                                            for (String str : interior) {
                                                if (palabra.equalsIgnoreCase(str)) {
                                                    finalString += " interior";
                                                    ok = true;
                                                    break;
                                                }
                                            }
                                            if (!ok) {
                                                for (String str : casa) {
                                                    if (palabra.equalsIgnoreCase(str)) {
                                                        finalString += " casa";
                                                        ok = true;
                                                        break;
                                                    }
                                                }
                                                if (!ok) {
                                                    for (String str : bloque) {
                                                        if (palabra.equalsIgnoreCase(str)) {
                                                            finalString += " bloque";
                                                            ok = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!ok) {
                                                        for (String str : kilometro) {
                                                            if (palabra.equalsIgnoreCase(str)) {
                                                                finalString += " kilómetro";
                                                                ok = true;
                                                                break;
                                                            }
                                                        }
                                                        if (!ok) {
                                                            for (String str : extension) {
                                                                if (palabra.equalsIgnoreCase(str)) {
                                                                    finalString += " extensión";
                                                                    ok = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!ok) {
                                                                for (String str : sur) {
                                                                    if (palabra.equalsIgnoreCase(str)) {
                                                                        finalString += " sur";
                                                                        ok = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!ok) {
                                                                    if (palabra.equalsIgnoreCase("-")) {
                                                                        finalString = finalString + " ";
                                                                    } else if (!ok) {
                                                                        // Unmatched tokens, such as street names or split
                                                                        // digit text, are kept as written after a space.
                                                                        finalString = finalString + " " + palabra;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Second pass: spell out the numeric tokens
            StringTokenizer tokens2 = new StringTokenizer(finalString, " ");
            // tokens2 already holds the first-pass text, so finalString can be rebuilt from empty.
            finalString = "";
            while (tokens2.hasMoreTokens()) {
                palabra = tokens2.nextToken();
                // After charSpacing, a token starting with a digit is all digits, so parseInt
                // fails only when the run is too large for an int.
                if (isNumeric(palabra.charAt(0))) {
                    try {
                        NumberToText numberToText = new NumberToText(Integer.parseInt(palabra));
                        palabra = numberToText.convertirLetras(Integer.parseInt(palabra));
                    } catch (NumberFormatException e) {
                        // Such an oversized run, e.g. 9999999999, is dropped from the output
                        // rather than kept as digits.
                        continue;
                    }
                }
                finalString = finalString + " " + palabra;
            }
            System.out.println("FinalString : " + finalString);
            // Lowercasing uses the default locale and also covers input words kept as written.
            return finalString.toLowerCase(Locale.getDefault());
        }
        return "";
    }

    /**
     * Splits a word into digit runs and single non-digit characters, each followed by a space.
     * Example "12b3": '1' and '2' collect "12"; 'b' flushes "12 b "; '3' is last, so "3 " is
     * flushed, giving "12 b 3 ". Letters are never grouped: "10ab" gives "10 a b ".
     */
    private static String charSpacing(String word) {
        String spaced = "";
        String digits = "";
        for (int i = 0; i < word.length(); i++) {
            char character = word.charAt(i);
            if (isNumeric(character)) {
                digits = digits + character;
                // A run reaching the end of the word has no following character to flush it, so it
                // is flushed here.
                if (i == word.length() - 1) {
                    spaced += digits + " ";
                }
            } else {
                // Any pending run is written before the non-digit to keep the original order.
                if (!digits.equals("")) {
                    spaced = spaced + digits + " " + character + " ";
                } else {
                    spaced = spaced + character + " ";
                }
                System.out.println("s: " + digits);
                digits = "";
                System.out.println(" string: " + spaced);
            }
        }
        return spaced;
    }

    /**
     * True when the character alone parses as a base-10 int, that is, a decimal digit; a lone '-'
     * or '+' fails to parse.
     */
    private static boolean isNumeric(char c) {
        boolean ok = false;
        try {
            Integer.parseInt(String.valueOf(c));
            ok = true;
        } catch (NumberFormatException e) {
        }
        return ok;
    }
}
