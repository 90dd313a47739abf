/*
 * Builds command 0x21 as a payload of four single bytes: profile, separator, break-glass flag and
 * operator count, in that order. The values come from the three-argument constructor or the
 * setters, and each defaults to 0 otherwise. The separator written is the stored field, not the
 * pSeparator argument, which data ignores.
 */
package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

/**
 * Command to set the integration profil.
 */
public class SetIntegrationProfilCommand extends Command {
    private byte profile;
    private byte separator;
    private byte breakGlassActivitationFlag;
    /**
     * Always 0, because no constructor or setter changes it.
     */
    private byte nbOperators = 0;

    public SetIntegrationProfilCommand() {
    }

    public SetIntegrationProfilCommand(byte pProfile, byte pSeparator, byte pBreakGlassActivitationFlag) {
        profile = pProfile;
        separator = pSeparator;
        breakGlassActivitationFlag = pBreakGlassActivitationFlag;
    }

    public void setProfile(byte pProfile) {
        profile = pProfile;
    }

    public void setSeparator(byte pSeparator) {
        separator = pSeparator;
    }

    public void setBreakGlassActivitationFlag(byte pBreakGlassActivitationFlag) {
        breakGlassActivitationFlag = pBreakGlassActivitationFlag;
    }

    @Override
    protected byte[] data(byte pSeparator) {
        // The 4 passed here equals the number of bytes written below.
        ByteWriter writer = new ByteWriter(4);
        writer.put(profile);
        writer.put(separator);
        writer.put(breakGlassActivitationFlag);
        writer.put(nbOperators);

        return writer.get();
    }

    @Override
    protected int eventId() {
        return 0x21;
    }
}
