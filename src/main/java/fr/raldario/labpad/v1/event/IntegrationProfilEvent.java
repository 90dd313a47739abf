/*
 * Parses the device's integration-profile reply (event id 0x1003) after the base Event constructor
 * has used the same reader. The fields are read in a fixed order: mode, separator, activation
 * flag, fleet id size, then the fleet id text only when that size is non-zero, then four int
 * counts. The values are exposed unchanged through the IntegrationProfil interface.
 */
package fr.raldario.labpad.v1.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.IntegrationProfil;
import fr.raldario.labpad.utils.ByteReader;

/**
 * <p>
 * Event received with the IntegrationProfil.
 */
public class IntegrationProfilEvent extends Event implements IntegrationProfil {

    /**
     * The first byte read after the base Event data.
     */
    private final byte mode;
    /**
     * Separator used for exchanges.
     */
    private final byte separator;
    /**
     * Flag to activate configuration.
     */
    private final byte configurationActivationFlag;
    /**
     * Size of the FleetID.
     */
    private final byte fleetIdSize;
    /**
     * The fleet id, null when its size is 0.
     */
    private final String fleetId;
    /**
     * Possible number of different Work List.
     */
    private final int nbWorkList;
    /**
     * Possible number of different Patient.
     */
    private final int nbPatient;
    /**
     * Possible number of different Operator.
     */
    private final int nbOperators;
    /**
     * Possible number of different comments.
     */
    private final int nbComments;

    public IntegrationProfilEvent(byte separator, ByteReader reader) {
        super(separator, reader);
        this.mode                     = reader.get();
        // The constructor's separator parameter goes only to the base constructor. This field
        // keeps the separator byte the device reported in the payload.
        this.separator                = reader.get();
        this.configurationActivationFlag = reader.get();
        this.fleetIdSize              = reader.get();
        // A zero size means no fleet id text follows, so nothing is read and fleetId stays null.
        // Any other size reads that many units of text before the counts.
        if (this.fleetIdSize == 0) {
            this.fleetId = null;
        } else {
            this.fleetId = reader.getString(this.fleetIdSize);
        }
        // These four reads must stay in this order: work lists, patients, operators, comments.
        // They follow the variable-length fleet id, so their position depends on fleetIdSize.
        this.nbWorkList   = reader.getInt();
        this.nbPatient    = reader.getInt();
        this.nbOperators  = reader.getInt();
        this.nbComments   = reader.getInt();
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
        // The raw size byte as received. It stays available even when fleetId is null.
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
