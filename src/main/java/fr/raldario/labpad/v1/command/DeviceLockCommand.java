/*
 * Builds the device-lock command (event id '('). It packs a length-prefixed public-key modulus, a
 * 32-wide FLEE string and a size-prefixed logo image, then the signature length and bytes. The
 * logo comes either from a file's raw bytes or from a Drawable re-encoded as JPEG. Call setFlee or
 * setLogo before the command is serialised.
 */
package fr.raldario.labpad.v1.command;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DeviceLockCommand extends Command {

    private byte[] modulusPublicKey = new byte[0];
    private String flee = "";
    private byte[] logo;
    private byte[] signature = new byte[0];

    public DeviceLockCommand() {
    }

    public DeviceLockCommand(String flee, Drawable logo) {
        this.flee = flee;
        // A null Drawable leaves the logo null, so data() later sends a logo size of 0.
        this.logo = getBytes(logo);
    }

    public DeviceLockCommand(String flee, File logo) {
        this.flee = flee;
        this.logo = getBytes(logo);
    }

    /**
     * Defines the FLEE to lock device with
     *
     * @param flee the FLEE
     */
    public void setFlee(String flee) {
        this.flee = flee;
    }

    /**
     * Defines the logo to lock device with
     *
     * @param logo the logo
     */
    public void setLogo(File logo) {
        this.logo = getBytes(logo);
    }

    /**
     * Reads the whole file into memory, sized from File.length(). It returns null for a null file
     * or on any IOException, so a failed read is sent as if there were no logo.
     */
    private byte[] getBytes(File f) {
        byte[] bytes = null;
        try {
            if (f != null) {
                bytes = new byte[(int) f.length()];
                BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f));
                reader.read(bytes, 0, bytes.length);
                reader.close();
            }
        } catch (IOException e) {
            bytes = null;
        }

        return bytes;
    }

    /**
     * Turns a Drawable into JPEG bytes at quality 100. A null Drawable gives null.
     */
    private byte[] getBytes(Drawable d) {
        byte[] bytes = null;
        if (d != null) {
            // The cast requires a BitmapDrawable; any other Drawable subtype throws
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            bytes = stream.toByteArray();
        }
        return bytes;
    }



    @Override
    protected byte[] data(byte separator) {
        ByteWriter bw = new ByteWriter();
        // The modulus length is written as a single byte, so only lengths from 0 to 255 are sent
        // as-is; larger values wrap. It is empty by default, so the byte is 0.
        bw.put((byte) this.modulusPublicKey.length);
        bw.put(this.modulusPublicKey);
        // A fixed size byte of 32 announces the FLEE field, which is then written with a width of
        // 32 to match.
        bw.put((byte) 32);
        bw.putString(this.flee, 32);
        // Covers a logo that was never set, a null input, or a file that failed to read. Each of
        // these sends a zero size and no image bytes.
        if (this.logo == null) {
            bw.putShort((short) 0); // logoSize
        } else {
            // The length is cast to short, so sizes above 32767 do not keep their value in the
            // size field.
            bw.putShort((short) this.logo.length); // logoSize
            bw.put(this.logo); // logo
        }

        bw.putInt(this.signature.length);
        bw.put(this.signature);

        return bw.get();
    }

    @Override
    protected int eventId() {
        return (int) '(';
    }
}
