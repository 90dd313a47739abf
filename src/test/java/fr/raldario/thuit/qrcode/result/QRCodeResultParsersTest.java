/*
 * Runs each scanned-code parser of the package on a well-formed input and checks the parsed
 * fields, then on malformed inputs, expecting either a ResultParserException or a null field.
 * Parsed dates are checked by formatting them back to a yyyyMMdd string in UTC with utcDay. The
 * Robolectric runner supplies the Application that the INR lookup takes as its Context.
 */
package fr.raldario.thuit.qrcode.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Each scanned-code format on a code of its own and on a malformed one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRCodeResultParsersTest {

    /**
     * Pins the zone to UTC and the locale to ROOT, so the string depends only on the Date's
     * instant and not on the host's zone or locale.
     */
    private static String utcDay(java.util.Date pDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(pDate);
    }

    @Test
    public void patientQrCode() throws Exception {
        // The payload after the prefix is KEY:VALUE pairs separated by ';' and closed by ';;'; the
        // test expects the lowercase SX value to come back upper-cased as "M".
        RaldarioPatientParsedResult patient = RaldarioPatientResultParser.parseQRCode(
                "spatient:LBRTR:123456789;IPE:000123;NM:DUPONT;PRNM:JEAN;NMNSS:MARTIN;SX:m;DTNSS:19800131;;");
        assertEquals("123456789", patient.getLaboratory());
        assertEquals("000123", patient.getIpe());
        assertEquals("DUPONT", patient.getName());
        assertEquals("JEAN", patient.getFirstname());
        assertEquals("MARTIN", patient.getBirthname());
        assertEquals("M", patient.getSex());
        assertEquals("19800131", utcDay(patient.getBirthDate()));

        // a partial birthdate keeps only its string
        RaldarioPatientParsedResult partial = RaldarioPatientResultParser.parseQRCode("SLCPAT:IPE:7;DTNSS:19800000");
        // This code uses the SLCPAT prefix with only IPE and DTNSS, and the absent LBRTR key
        // leaves the laboratory null rather than failing.
        assertEquals("19800000", partial.getBirthdayString());
        assertNull(partial.getBirthDate());
        assertNull(partial.getLaboratory());

        // A code without IPE is rejected, and a birthdate whose month is 13 throws instead of
        // being kept as a string like the zero-filled one above.
        assertThrows(ResultParserException.class, () -> RaldarioPatientResultParser.parseQRCode("SLCPAT:NM:DUPONT"));
        assertThrows(ResultParserException.class, () -> RaldarioPatientResultParser.parseQRCode("SLCPAT:IPE:7;DTNSS:19801332"));
    }

    @Test
    public void patientBarcode() throws Exception {
        // The pattern splits the barcode at '-': the first part becomes the laboratory and the
        // rest, trailing '$' included, the IPE. A null pattern makes the whole barcode the IPE.
        RaldarioPatientParsedResult parsed = RaldarioPatientResultParser.parseBarcode("{finess}-{ipe}", "2A0000123-0042$");
        assertEquals("2A0000123", parsed.getLaboratory());
        assertEquals("0042$", parsed.getIpe());
        assertEquals("0042", RaldarioPatientResultParser.parseBarcode(null, "0042").getIpe());

        // The test expects this five-character first part to be rejected, where the nine-character
        // one above passes.
        assertThrows(ResultParserException.class, () -> RaldarioPatientResultParser.parseBarcode("{finess}-{ipe}", "12345-0042"));
    }

    @Test
    public void infPatQrCodes() throws Exception {
        // DNNS is taken whole, keeping its own ':' and '/' characters; a DT value that is not in
        // yyyyMMdd form throws.
        InfPatQRCodeParsedResult infPat = InfPatQRCodeResultParser.parseQRCode("SLCINFPAT:VRSN:2;DT:20240115;DNNS:a:b/c");
        assertEquals("2", infPat.getVersion());
        assertEquals("a:b/c", infPat.getData());
        assertEquals("20240115", utcDay(infPat.getDate()));
        assertThrows(ResultParserException.class, () -> InfPatQRCodeResultParser.parseQRCode("SLCINFPAT:VRSN:2;DT:15/01/2024;DNNS:x"));

        // The DRV variant accepts '+', '/' and '=' in DNNS but throws when it holds a space and
        // '!'.
        InfPatDrvQRCodeParsedResult drv = InfPatDrvQRCodeResultParser.parseQRCode("SLCINFPATDRV:DT:20240115;DNNS:QUJD+/==");
        assertEquals("QUJD+/==", drv.getData());
        assertEquals("20240115", utcDay(drv.getDate()));
        assertThrows(ResultParserException.class, () -> InfPatDrvQRCodeResultParser.parseQRCode("SLCINFPATDRV:DT:20240115;DNNS:not base64!"));

        PatTrsChfQRCodeParsedResult trsChf = PatTrsChfQRCodeResultParser.parseQRCode("SLCPATTRSCHF:VRSN:1;DNNS:XYZ");
        assertEquals("1", trsChf.getVersion());
        assertEquals("XYZ", trsChf.getData());
        // A PATTRSCHF code with VRSN but no DNNS is rejected.
        assertThrows(ResultParserException.class, () -> PatTrsChfQRCodeResultParser.parseQRCode("SLCPATTRSCHF:VRSN:1"));
    }

    @Test
    public void kitBarcodeQrCode() throws Exception {
        // The kit code has no prefix; LBRTR is optional and comes back null when absent, while a
        // bare value with no key throws.
        BarcodeQRCodeParsedResult kit = BarcodeQRCodeResultParser.parseQRCode("LBRTR:123456789;NMR:K-001");
        assertEquals("123456789", kit.getLbrtr());
        assertEquals("K-001", kit.getNmr());
        assertNull(BarcodeQRCodeResultParser.parseQRCode("NMR:K-001").getLbrtr());
        assertThrows(ResultParserException.class, () -> BarcodeQRCodeResultParser.parseQRCode("K-001"));
    }

    @Test
    public void coagucheckQrCode() throws Exception {
        // The INR written with a decimal comma comes back as "2.5 INR", built with the given
        // Context. DT carries minutes, and it is formatted here in the default zone, so the round
        // trip is checked in local time.
        Map<String, String> map = CoagucheckQRCode.getCoagucheckQRCodeValue("SN:UP123;DT:202401151030;INR:2,5");
        assertEquals("2.5 INR", CoagucheckQRCode.getInrFromCoagucheckQRCodeMap(map, RuntimeEnvironment.getApplication()));
        assertEquals("UP123", map.get("SN"));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
        assertEquals("202401151030", format.format(CoagucheckQRCode.getDateFromCoagucheckQRCodeMap(map)));

        // An INR value that is not a number, and an input with no KEY:VALUE pairs at all, both
        // give a null INR without throwing.
        Map<String, String> malformed = CoagucheckQRCode.getCoagucheckQRCodeValue("SN:UP123;INR:E-04");
        assertNull(CoagucheckQRCode.getInrFromCoagucheckQRCodeMap(malformed, RuntimeEnvironment.getApplication()));
        assertNull(CoagucheckQRCode.getInrFromCoagucheckQRCodeMap(CoagucheckQRCode.getCoagucheckQRCodeValue("hello"),
                RuntimeEnvironment.getApplication()));
    }
}
