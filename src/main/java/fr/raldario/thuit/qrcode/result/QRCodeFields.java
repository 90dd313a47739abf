package fr.raldario.thuit.qrcode.result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Lit le contenu des QRCodes du laboratoire : un préfixe (par exemple "SLCPAT:") suivi de champs
 * "CLE:valeur" séparés par des ";" ; un ";" final est permis. Seul le premier ":" d'un champ
 * sépare la clé de la valeur, la valeur peut donc en contenir.
 * Exemple : "SLCPAT:LBRTR:123456789;IPE:000123;NM:DUPONT;;"
 */
final class QRCodeFields {

    private QRCodeFields() {
    }

    /**
     * Retourne les champs du QRCode par clé (en majuscules), sans valeur vide.
     * @param pQrcode contenu du QRCode
     * @param pPrefixes préfixes acceptés, sans tenir compte de la casse
     */
    static Map<String, String> parse(String pQrcode, String... pPrefixes) throws ResultParserException {
        if (pQrcode == null) {
            throw new ResultParserException("QRCode vide");
        }
        String body = null;
        for (String prefix : pPrefixes) {
            if (pQrcode.regionMatches(true, 0, prefix, 0, prefix.length())) {
                body = pQrcode.substring(prefix.length());
                break;
            }
        }
        if (body == null) {
            throw new ResultParserException("Préfixe inconnu : " + pQrcode);
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split(";")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            int colon = field.indexOf(':');
            if (colon <= 0) {
                throw new ResultParserException("Champ sans clé : " + field);
            }
            String value = field.substring(colon + 1).trim();
            if (!value.isEmpty()) {
                fields.put(field.substring(0, colon).trim().toUpperCase(Locale.ROOT), value);
            }
        }
        return fields;
    }

    /** Retourne la valeur du champ, ou lève l'exception s'il manque. */
    static String required(Map<String, String> pFields, String pKey) throws ResultParserException {
        String value = pFields.get(pKey);
        if (value == null) {
            throw new ResultParserException("Champ " + pKey + " manquant");
        }
        return value;
    }

    /** Lit une date stricte (non lenient) au format donné, en UTC. */
    static Date date(String pValue, String pPattern) throws ResultParserException {
        SimpleDateFormat format = new SimpleDateFormat(pPattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        if (pValue.length() != pPattern.length()) {
            throw new ResultParserException("Date invalide : " + pValue);
        }
        try {
            return format.parse(pValue);
        } catch (ParseException e) {
            throw new ResultParserException("Date invalide : " + pValue, e);
        }
    }
}
