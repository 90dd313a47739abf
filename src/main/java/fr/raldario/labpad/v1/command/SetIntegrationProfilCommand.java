/*
 * Builds the command that sets the device's integration profile (event id '!'). The payload is
 * exactly four bytes in a fixed order: profile, separator, break-glass activation flag, number of
 * operators. The fields come from the three-argument constructor or the setters.
 */
package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

public class SetIntegrationProfilCommand extends Command{

    /**
     * Set to 0 by both constructors and has no setter, so the fourth payload byte is always 0.
     */
    private byte nbOperators;
    private byte profile;
    /**
     * This separator is configured on the command itself. It is what gets sent; data() ignores its
     * own separator parameter.
     */
    private byte separator;
    private byte breakGlassActivitationFlag;

    public SetIntegrationProfilCommand() {
        this.nbOperators = 0;
    }

    public SetIntegrationProfilCommand(byte profil, byte separator, byte breakGlassActivitationFlag) {
        this.nbOperators = 0;
        this.profile = profil;
        this.separator = separator;
        this.breakGlassActivitationFlag = breakGlassActivitationFlag;
    }

    public void setProfile(byte profile) {
        this.profile = profile;
    }

    public void setSeparator(byte separator) {
        this.separator = separator;
    }

    public void setBreakGlassActivitationFlag(byte breakGlassActivitationFlag) {
        this.breakGlassActivitationFlag = breakGlassActivitationFlag;
    }

    @Override
    protected byte[] data(byte separator) {
        // The initial size of 4 matches the four single bytes written below.
        ByteWriter bw = new ByteWriter(4);

        bw.put(this.profile);
        bw.put(this.separator);
        bw.put(this.breakGlassActivitationFlag);
        bw.put(this.nbOperators);

        return bw.get();
    }

    @Override
    protected int eventId() {
        return (int) '!';
    }
}
