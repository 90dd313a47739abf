package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;

/**
 * Command command to get the device version.
 */
public class VersionCommand extends Command {
    @Override
    protected byte[] data(byte pSeparator) {
        return new byte[0];
    }

    @Override
    protected int eventId() {
        return 0x2A;
    }
}
