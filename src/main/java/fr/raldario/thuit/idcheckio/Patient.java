/*
 * Builds a serializable patient record from an identity document scan: the constructor reads the
 * gender, last names, first names and birth date fields from the result's document, and copies the
 * cropped picture of the first result image into the app's private files. A field stays null when
 * its source field is absent or its value cannot be parsed. The Context is used only while the
 * constructor runs and is not kept. There are no setters, so every value is fixed once the object
 * is built.
 */
package fr.raldario.thuit.idcheckio;

import android.content.Context;

import com.welnolin.idcheckio.sdk.interfaces.result.Document;
import com.welnolin.idcheckio.sdk.interfaces.result.FieldData;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.idcheckio.sdk.utils.IOUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Patient implements Serializable {

    private String sex;
    private String lastname;
    private String firstname;
    private Date birthdate;
    private String identityCard;

    public Patient(Context pContext, IdcheckioResult pResult) {
        FieldData s = pResult.getDocument().getFields().get(Document.IdentityDocument.Field.gender);
        FieldData ln = pResult.getDocument().getFields().get(Document.IdentityDocument.Field.lastNames);
        FieldData fn = pResult.getDocument().getFields().get(Document.IdentityDocument.Field.firstNames);
        FieldData bd = pResult.getDocument().getFields().get(Document.IdentityDocument.Field.birthDate);

        if (s != null) {
            this.sex = s.getValue();
        }
        if (ln != null) {
            this.lastname = ln.getValue();
        }
        if (fn != null) {
            // Only the first space-separated first name is kept; for example, "JEAN PAUL" becomes
            // "JEAN".
            this.firstname = fn.getValue().split(" ")[0];
        }
        if (bd != null) {
            String t = bd.getValue();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // UTC makes the parsed date midnight UTC on any device zone; a ParseException from
            // either parse leaves birthdate null.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // unknown century digits: assume 20xx unless that lies in the future
                this.birthdate = sdf.parse(t.replace("XX", "20"));
                // For example, "12/03/XX85" first parses as 12/03/2085, which lies after now, so
                // it is parsed again as 12/03/1985.
                if (birthdate.after(new Date())) {
                    this.birthdate = sdf.parse(t.replace("XX", "19"));
                }
            } catch (ParseException ignored) {
            }
        }

        if (!pResult.getImages().isEmpty()) {

            // A random name keeps each scan's copy from overwriting an earlier one.
            String uuid = String.format("%s.jpeg", UUID.randomUUID().toString());
            try (InputStream in = new FileInputStream(pResult.getImages().get(0).getCropped())) {
                try (OutputStream out = pContext.openFileOutput(uuid, Context.MODE_PRIVATE)) {
                    IOUtils.copy(in, out);
                }
                // This is set only after the copy has finished, so identityCard holds the name of
                // a complete file in private storage, not a path.
                this.identityCard = uuid;
            } catch (IOException e) {
                // Removes any partly written copy; the patient is still built, with identityCard
                // left null.
                pContext.deleteFile(uuid);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public String getSex() {
        return sex;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public String getIdentityCard() {
        return identityCard;
    }

    @Override
    public String toString() {
        // identityCard is not printed.
        return "Patient{" +
                "sex='" + sex + '\'' +
                ", lastname='" + lastname + '\'' +
                ", firstname='" + firstname + '\'' +
                ", birthdate=" + birthdate +
                '}';
    }
}
