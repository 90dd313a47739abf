package fr.raldario.thuit.qrcode.result;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Lit le patient d'un QRCode patient ou d'un code barre IPE.
 * <ul>
 * <li>QRCode : "SLCPAT:" ou "SPATIENT:" puis les champs LBRTR (FINESS du laboratoire), IPE
 * (obligatoire), NM (nom), PRNM (prénom), NMNSS (nom de naissance), SX (M, F ou I) et DTNSS
 * (date de naissance yyyyMMdd, 00 pour une partie inconnue).
 * Exemple : "SLCPAT:LBRTR:123456789;IPE:000123;NM:DUPONT;PRNM:JEAN;SX:M;DTNSS:19800131"</li>
 * <li>Code barre : le format du laboratoire (paramètre ipeBarcodeLaboratoryContent), où
 * "{finess}" marque les 9 caractères du FINESS et "{ipe}" l'IPE, par exemple "{finess}{ipe}".
 * Sans format, ou sans "{ipe}" dans le format, tout le code barre est l'IPE.</li>
 * </ul>
 */
public final class RaldarioPatientResultParser {

    private static final String FINESS = "{finess}";
    private static final String IPE = "{ipe}";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{finess\\}|\\{ipe\\}");
    private static final Pattern BIRTHDAY = Pattern.compile("\\d{8}");

    private RaldarioPatientResultParser() {
    }

    public static RaldarioPatientParsedResult parseQRCode(String pQrcode) throws ResultParserException {
        Map<String, String> fields = QRCodeFields.parse(pQrcode, "SLCPAT:", "SPATIENT:");

        RaldarioPatientParsedResult result = new RaldarioPatientParsedResult(QRCodeFields.required(fields, "IPE"));
        result.setLaboratory(fields.get("LBRTR"));
        result.setName(fields.get("NM"));
        result.setFirstname(fields.get("PRNM"));
        result.setBirthname(fields.get("NMNSS"));

        String sex = fields.get("SX");
        if (sex != null) {
            sex = sex.toUpperCase(Locale.ROOT);
            if (!sex.equals("M") && !sex.equals("F") && !sex.equals("I")) {
                throw new ResultParserException("Sexe inconnu : " + sex);
            }
            result.setSex(sex);
        }

        String birthday = fields.get("DTNSS");
        if (birthday != null) {
            if (!BIRTHDAY.matcher(birthday).matches()) {
                throw new ResultParserException("Date de naissance invalide : " + birthday);
            }
            result.setBirthdayString(birthday);
            // A partial date (day or month 00) keeps only its string.
            if (!birthday.endsWith("00") && !birthday.substring(4, 6).equals("00")) {
                result.setBirthDate(QRCodeFields.date(birthday, "yyyyMMdd"));
            }
        }
        return result;
    }

    /**
     * @param pFormat le format du code barre du laboratoire, ou null
     * @param pBarcode le code barre lu
     */
    public static RaldarioPatientParsedResult parseBarcode(String pFormat, String pBarcode) throws ResultParserException {
        if (pBarcode == null || pBarcode.trim().isEmpty()) {
            throw new ResultParserException("Code barre vide");
        }
        String barcode = pBarcode.trim();
        if (pFormat == null || !pFormat.contains(IPE)) {
            return new RaldarioPatientParsedResult(barcode);
        }

        StringBuilder regex = new StringBuilder();
        Matcher placeholders = PLACEHOLDER.matcher(pFormat);
        int end = 0;
        while (placeholders.find()) {
            regex.append(Pattern.quote(pFormat.substring(end, placeholders.start())));
            regex.append(placeholders.group().equals(FINESS) ? "(?<finess>[0-9][0-9AB][0-9]{7})" : "(?<ipe>.+)");
            end = placeholders.end();
        }
        regex.append(Pattern.quote(pFormat.substring(end)));

        Matcher matcher;
        try {
            matcher = Pattern.compile(regex.toString()).matcher(barcode);
        } catch (PatternSyntaxException e) {
            // a placeholder given twice
            throw new ResultParserException("Format invalide : " + pFormat, e);
        }
        if (!matcher.matches()) {
            throw new ResultParserException("Le code barre " + barcode + " ne suit pas le format " + pFormat);
        }
        RaldarioPatientParsedResult result = new RaldarioPatientParsedResult(matcher.group("ipe"));
        if (pFormat.contains(FINESS)) {
            result.setLaboratory(matcher.group("finess"));
        }
        return result;
    }
}
