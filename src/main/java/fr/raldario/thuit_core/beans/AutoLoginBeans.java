package fr.raldario.thuit_core.beans;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Réponse de connexion automatique d'un préleveur : l'adresse à ouvrir. Read from the server only,
 * never stored.
 */
public class AutoLoginBeans extends AbstractBeans {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(final String pUrl) {
        url = pUrl;
    }
}
