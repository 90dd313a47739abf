package fr.raldario.thuit_core.beans;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Arrivée sur le lieu d'un rendez-vous ; held in memory only by AppointmentBeans, with no table.
 */
public class ArrivalBeans extends AbstractBeans {

}
