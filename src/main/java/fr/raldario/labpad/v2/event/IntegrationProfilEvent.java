/*
 * Parses the device's reply with event id 0x1003 into final fields exposed through the
 * IntegrationProfil getters. The constructor first reads four single bytes from pData in fixed
 * order: mode, separator, configuration activation flag and fleet ID size. It then reads a fleet
 * ID string of that size and four ints for the worklist, patient, operator and comment counts. A
 * size of zero skips the string read and leaves the fleet ID null, so the ints follow the size
 * byte directly.
 */
package fr.raldario.labpad.v2.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.IntegrationProfil;
import fr.raldario.labpad.utils.ByteReader;

/**
 * Integration profil event, received in response to the {@link fr.raldario.labpad.v2.command.GetIntegrationProfilCommand} command.
 */
public class IntegrationProfilEvent extends Event implements IntegrationProfil {
    private final byte mode;
    /**
     * This is the separator reported by the device, distinct from the pSeparator passed to the
     * constructor.
     */
    private final byte separator;
    private final byte configurationActivationFlag;
    private final byte fleetIdSize;
    private final String fleetId;
    private final int nbWorkList;
    private final int nbPatient;
    private final int nbOperators;
    private final int nbComments;

    public IntegrationProfilEvent(byte pSeparator, ByteReader pData) {
        super(pSeparator, pData);
        mode = pData.get();
        separator = pData.get();
        configurationActivationFlag = pData.get();
        fleetIdSize = pData.get();
        // With a size of zero, no bytes are read for the ID, and getFleetId returns null rather
        // than an empty string.
        if (fleetIdSize == 0) {
            fleetId = null;
        } else {
            fleetId = pData.getString(fleetIdSize);
        }
        // Reads take no offsets, so statement order fixes the field order. The four counts come
        // only after the fleet ID.
        nbWorkList = pData.getInt();
        nbPatient = pData.getInt();
        nbOperators = pData.getInt();
        nbComments = pData.getInt();
    }

    @Override
    public byte getMode() {
        return mode;
    }

    @Override
    public byte getSeparator() {
        return separator;
    }

    @Override
    public byte getConfigurationActivationFlag() {
        return configurationActivationFlag;
    }

    @Override
    public byte getFleetIdSize() {
        return fleetIdSize;
    }

    @Override
    public String getFleetId() {
        return fleetId;
    }

    @Override
    public int getNbWorkList() {
        return nbWorkList;
    }

    @Override
    public int getNbPatient() {
        return nbPatient;
    }

    @Override
    public int getNbOperators() {
        return nbOperators;
    }

    @Override
    public int getNbComments() {
        return nbComments;
    }

    @Override
    public String toString() {
        // fleetId is printed in quotes and shows as 'null' when the size byte was zero.
        return "IntegrationProfilResult{" +
                "mode=" + mode +
                ", separator=" + separator +
                ", configurationActivationFlag=" + configurationActivationFlag +
                ", fleetIdSize=" + fleetIdSize +
                ", fleetId='" + fleetId + '\'' +
                ", nbWorkList=" + nbWorkList +
                ", nbPatient=" + nbPatient +
                ", nbOperators=" + nbOperators +
                ", nbComments=" + nbComments +
                '}';
    }

    @Override
    protected int eventId() {
        return 0x1003;
    }
}
