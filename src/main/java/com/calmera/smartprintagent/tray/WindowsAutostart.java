/*
 * Adds or removes a per-user logon script that relaunches the agent with the current Java runtime
 * and classpath. Each method finds the script through APPDATA, and when that is unset or blank,
 * isEnabled reports false and apply does nothing. apply never consults isWindows, so the script is
 * written on any system that defines APPDATA.
 */
package com.calmera.smartprintagent.tray;

import com.calmera.smartprintagent.SmartPrintAgentApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Démarrage automatique à l'ouverture de session Windows : script .cmd dans le dossier
 * « Démarrage » de l'utilisateur (%APPDATA%\Microsoft\Windows\Start Menu\Programs\Startup).
 */
final class WindowsAutostart {

    private WindowsAutostart() {
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    static boolean isEnabled() {
        Path script = script();
        return script != null && Files.exists(script);
    }

    static void apply(boolean enabled) {
        Path script = script();
        if (script == null) {
            return;
        }
        try {
            if (enabled) {
                Files.createDirectories(script.getParent());
                // start with an empty title launches javaw detached, so the logon script exits
                // without waiting; the CRLF line endings suit cmd.exe.
                Files.writeString(script, "@echo off\r\nstart \"\" " + command() + "\r\n", StandardCharsets.UTF_8);
            } else {
                Files.deleteIfExists(script);
            }
        } catch (IOException e) {
            // Failures are only printed to stderr; callers learn the outcome through isEnabled.
            System.err.println("[WindowsAutostart] Mise à jour impossible : " + e.getMessage());
        }
    }

    private static Path script() {
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isBlank()) {
            return null;
        }
        return Paths.get(appData, "Microsoft", "Windows", "Start Menu", "Programs", "Startup",
                "SmartPrintAgent.cmd");
    }

    /** Commande relançant l'agent tel qu'il tourne : jar exécutable, sinon classpath + classe principale. */
    private static String command() {
        String java = "\"" + Paths.get(System.getProperty("java.home"), "bin", "javaw") + "\"";
        String cp = System.getProperty("java.class.path", "");
        // A lone .jar entry means a -jar launch. For example, "C:\agent\spa.jar" gives javaw -jar,
        // while "a.jar;lib\b.jar" falls back to -cp with the main class.
        if (cp.endsWith(".jar") && !cp.contains(File.pathSeparator)) {
            return java + " -jar \"" + cp + "\"";
        }
        return java + " -cp \"" + cp + "\" " + SmartPrintAgentApplication.class.getName();
    }
}
