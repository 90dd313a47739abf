package fr.raldario.thuit.qrcode.result;

import android.content.Context;
import android.widget.Toast;

import fr.raldario.thuit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lit le QRCode de résultat affiché par le coagulomètre : des champs "CLE:valeur" séparés par
 * des ";" : SN (numéro de série de l'appareil), DT (date de la mesure, yyyyMMddHHmm, heure
 * locale) et INR (valeur, avec "<" ou ">" hors de la plage de mesure).
 * Exemple : "SN:UP12345678;DT:202401151030;INR:2.5"
 */
public final class CoagucheckQRCode {

    private static final Pattern INR = Pattern.compile("[<>]?\\d{1,2}([.,]\\d{1,2})?");

    private CoagucheckQRCode() {
    }

    /**
     * @return les champs du QRCode par clé ; vide si le contenu n'est pas de ce format
     */
    public static HashMap<String, String> getCoagucheckQRCodeValue(String pQrcode) {
        try {
            return new HashMap<>(QRCodeFields.parse(pQrcode, ""));
        } catch (ResultParserException e) {
            return new HashMap<>();
        }
    }

    /**
     * @return l'INR à afficher, "2.5 INR", ou null (et un message) si le QRCode n'est pas un
     * résultat du coagulomètre
     */
    public static String getInrFromCoagucheckQRCodeMap(Map<?, ?> pMap, Context pContext) {
        Object inr = pMap == null ? null : pMap.get("INR");
        if (inr == null || pMap.get("SN") == null || !INR.matcher(inr.toString()).matches()) {
            Toast.makeText(pContext, R.string.coagucheck_error_qrcode, Toast.LENGTH_LONG).show();
            return null;
        }
        return inr.toString().replace(',', '.') + " INR";
    }

    /**
     * @return la date de la mesure, ou null si le QRCode n'en donne pas
     */
    public static Date getDateFromCoagucheckQRCodeMap(Map<?, ?> pMap) throws ParseException {
        Object date = pMap.get("DT");
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
        format.setLenient(false);
        return format.parse(date.toString());
    }
}
