/*
 * Appends semicolon-separated, quoted lines to one log file per day and per user under a "log"
 * folder in the app's private files. Files are later sent through LogDaoImpl and deleted. A single
 * static lock serialises every append and every upload-then-delete, so a file is never deleted
 * while a line is being written to it.
 */
package fr.raldario.core.log;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.LogDaoImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static final Object LOCK = new Object();

    private static File getLogDirectory(Context pContext) {
        // The folder is created on demand; a failed mkdir is not checked here.
        File repertoire = new File(pContext.getFilesDir(), "log");
        if (!repertoire.exists()) {
            repertoire.mkdir();
        }
        return repertoire;
    }

    public static void log(LogLevel pLogLevel, Context pContext, Environment pEnvironment, String pMessage, Class pClass, String pMethod) {
        // A message is dropped when its level is below the environment's threshold; for example
        // level 1 against threshold 2 writes nothing. A null context or environment also drops it
        // silently.
        if (pContext == null || pEnvironment == null || pLogLevel.getLevel() < pEnvironment.getLogLevel().getLevel()) return ;
        Date maintenant = new Date();
        StringBuilder nomFichier = new StringBuilder(20);
        // The app label makes the file-name prefix; without application info a fixed text is used
        // in its place.
        if (pContext.getApplicationInfo() != null) nomFichier.append(pContext.getString(pContext.getApplicationInfo().labelRes));
        else nomFichier.append("No precisions for context application info found");
        nomFichier.append("_");
        // The day stamp in the name starts a new file each day, and the user mnemonic, when a user
        // is set, keeps users apart.
        nomFichier.append(new SimpleDateFormat("yyyyMMdd").format(maintenant));
        if (pEnvironment.getUser() != null) {
            nomFichier.append("_").append(pEnvironment.getUser().getMnemonic());
        }
        nomFichier.append(".log");
        File log = new File(getLogDirectory(pContext), nomFichier.toString());
        if (!log.exists()) {
            try {
                // A failure here is ignored because opening the stream in append mode below also
                // creates the file.
                log.createNewFile();
            } catch (IOException e) {
            }
        }
        // Each line holds time with zone offset, level, simple class name, method and message, in
        // that order, each in double quotes and followed by a semicolon.
        String ligne = String.format("\"%s\";\"%s\";\"%s\";\"%s\";\"%s\";\n", new SimpleDateFormat("HH:mm:ss ZZZZZ").format(maintenant),
                pLogLevel, pClass.getSimpleName(), pMethod, pMessage);
        synchronized (LOCK) {
            OutputStream writer = null;
            try {
                writer = new FileOutputStream(log, true);
                // getBytes uses the platform default charset.
                writer.write(ligne.getBytes());
            } catch (IOException e) {
            } finally {
                try {
                    if (writer != null) writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void uploadLogFile(final Context pContext, final Environment pEnvironment) {
        if (pEnvironment != null) {
            File[] listeFichier = getLogDirectory(pContext).listFiles();
            for (File fichierLog : listeFichier) {
                synchronized (LOCK) {
                    try {
                        // A file is deleted only when the upload returns normally; on any
                        // exception it stays for the next call.
                        new LogDaoImpl(pContext).upload(pEnvironment, fichierLog);
                        fichierLog.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

}
