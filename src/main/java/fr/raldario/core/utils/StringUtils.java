/*
 * String helpers that hash to lowercase hex, fold text into an accent-free uppercase letter form,
 * and run prefix searches over that form. normalize is the core: match compares two folded
 * strings, normalizeSearch folds each word of its inputs into a #-joined key, and matchSearch
 * requires every query word to begin some folded word of the values. Words are split on a single
 * space, hyphen or dot.
 */
package fr.raldario.core.utils;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

public class StringUtils {

    @NonNull
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2) {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @NonNull
    public static final String sha256(final String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] hash = digest.digest(base.getBytes());
            StringBuffer hexString = new StringBuffer();

            for (byte b : hash) {
                hexString.append(Integer.toString((0xff & b) + 256, 16).substring(1));
            }

            return hexString.toString();
        } catch(NoSuchAlgorithmException ex){
            throw new RuntimeException("Impossible de trouver l'algorithm SHA256");
        }
    }

    /**
     * Normalize string.
     */
    public static String normalize(String pValue) {
        if (pValue == null) {
            return pValue;
        }

        // Upercase
        pValue.trim();
        // NFD splits an accented letter into its base letter plus a combining mark. After
        // uppercasing, the first filter keeps only A to Z, which drops marks, digits, spaces and
        // punctuation. Runs of one letter then collapse to a single letter, so allée becomes ALLEE
        // and then ALE.
        pValue = Normalizer.normalize(pValue, Normalizer.Form.NFD).toUpperCase()
                .replaceAll("[^A-Z]", "")
                .replaceAll("(.)\\1+", "$1");
        return pValue;
    }

    /**
     * True when both fold to the same form, so allée, ALLEE and ale all match.
     */
    public static boolean match(String pValue1, String pValue2) {
        pValue1 = normalize(pValue1);
        pValue2 = normalize(pValue2);
        return pValue1.equals(pValue2);
    }

    /**
     * Builds a key of # plus each folded word, skipping null or blank inputs: Saint-Michel and rue
     * give #SAINT#MICHEL#RUE. A null array gives an empty string.
     */
    public static String normalizeSearch(final String... pText) {
        StringBuilder sb = new StringBuilder();

        if (pText == null) {
            return sb.toString();
        }

        String[] args;
        for (String s : pText) {
            if (s == null || s.trim().isEmpty()) {
                continue;
            }

            args = s.trim().split(" |-|\\.");
            for (String arg : args) {
                sb.append("#")
                        .append(normalize(arg));
            }
        }

        return sb.toString();
    }

    /**
     * Every query word must be a prefix of at least one folded word in any value, so Saint-Michel
     * matches the query sai mi. The loop stops at the first query word with no such prefix. With
     * no values the result is false, because match is reset before the value loop.
     */
    public static boolean matchSearch(String pSearchText, String... pValues) {
        boolean match = true;

        String[] searchParts = pSearchText.trim().split(" |-|\\.");
        String normalizePart;
        String[] valueParts;
        for (String searchPart : searchParts) {
            normalizePart = normalize(searchPart);

            match = false;
            for (String value : pValues) {
                valueParts = value.trim().split(" |-|\\.");
                for (String part : valueParts) {
                    // Once a value word matches, |= keeps the hit for this query word.
                    match |= normalize(part).startsWith(normalizePart);
                }
            }

            if (match == false) {
                break;
            }
        }

        return match;
    }

    /**
     * method is used for checking valid email id format.
     *
     * @param target
     * @return boolean true for valid false for invalid
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input gives false before the pattern runs; the whole input must match the
        // pattern, not just contain it.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
