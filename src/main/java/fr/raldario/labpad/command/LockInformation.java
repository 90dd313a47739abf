/*
 * Mutable holder for a lock request, made of a flee string and an optional logo file; toString
 * prints both for logging.
 */
package fr.raldario.labpad.command;

import java.io.File;

public class LockInformation {
    private String flee;
    private File logo;

    public String getFlee() {
        return flee;
    }

    public void setFlee(String pFlee) {
        flee = pFlee;
    }

    public File getLogo() {
        return logo;
    }

    public void setLogo(File pLogo) {
        logo = pLogo;
    }

    @Override
    public String toString() {
        return "LockInformation{" +
                "flee='" + flee + '\'' +
                ", logo=" + logo +
                '}';
    }
}
