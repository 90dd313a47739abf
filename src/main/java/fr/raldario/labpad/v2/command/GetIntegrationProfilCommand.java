/*
 * Sends command 0x23 with an empty payload and ignores the separator argument.
 */
package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;

/**
 * Command to get the integration profil
 */
public class GetIntegrationProfilCommand extends Command {
    @Override
    protected byte[] data(byte pSeparator) {
        return new byte[0];
    }

    @Override
    protected int eventId() {
        return 0x23;
    }
}
