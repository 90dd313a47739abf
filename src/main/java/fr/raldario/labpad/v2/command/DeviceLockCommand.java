/*
 * Builds command 0x28, whose payload carries a key-modulus block, a fixed-width flee field, an
 * optional logo image and a signature. The logo comes either from a file read whole into memory or
 * from a bitmap drawable compressed as JPEG at quality 100. On a null source or a read error the
 * logo stays null and is sent as a zero length. Constructors and setters only store values, and
 * data assembles the payload fresh on each call.
 */
package fr.raldario.labpad.v2.command;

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

/**
 * Command command to lock the labPad.
 */
public class DeviceLockCommand extends Command {
    private byte[] modulusPublicKey = new byte[0];
    private String flee = "";
    private byte[] logo;
    private byte[] signature = new byte[0];

    public DeviceLockCommand() {
    }

    public DeviceLockCommand(String pFlee, Drawable pLogo) {
        flee = pFlee;
        logo = getBytes(pLogo);
    }

    public DeviceLockCommand(String pFlee, File pLogo) {
        flee = pFlee;
        logo = getBytes(pLogo);
    }

    public void setFlee(String pFlee) {
        flee = pFlee;
    }

    public void setLogo(File pLogo) {
        logo = getBytes(pLogo);
    }

    /**
     * Returns null for a null file or on any IOException, which sends data down the zero-length
     * logo branch. The buffer is sized from File.length cast to int.
     */
    private byte[] getBytes(File pFile) {
        if (pFile == null) {
            return null;
        }

        int size = (int) pFile.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf;
            buf = new BufferedInputStream(new FileInputStream(pFile));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (IOException e) {
            return null;
        }
        return bytes;
    }

    /**
     * pDrawable must be a BitmapDrawable, otherwise the cast throws ClassCastException.
     */
    private byte[] getBytes(Drawable pDrawable) {
        if (pDrawable == null) {
            return null;
        }

        Bitmap bitmap = ((BitmapDrawable) pDrawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    protected byte[] data(byte pSeparator) {
        ByteWriter writer = new ByteWriter();
        // The modulus length goes out as a single byte before the modulus bytes themselves; with
        // the default empty array this is a zero byte.
        writer.put((byte) modulusPublicKey.length);
        writer.put(modulusPublicKey);
        // The value is always 32, the same width passed to putString on the next line, whatever
        // the length of flee.
        writer.put((byte) 32); // fleeIDSize
        writer.putString(flee, 32);

        // A missing logo is encoded as a short length of zero with no image bytes after it.
        if (logo == null) {
            writer.putShort((short) 0);
        } else {
            writer.putShort((short) logo.length);
            writer.put(logo);
        }

        writer.putInt(signature.length);
        writer.put(signature);
        return writer.get();
    }

    @Override
    protected int eventId() {
        return 0x28;
    }
}
