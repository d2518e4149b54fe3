/*
 * Runs the agent's lifecycle. launch loads the config store, installs a tray icon when a display
 * and system tray exist and the agent.noTray system property is not "true", queues the config
 * dialog when agent.id is empty, and then starts the Spring Boot engine. The engine context, tray
 * and config are static state shared by start, restart, stopContext and quit; the first three
 * synchronize on the class.
 */
package com.calmera.smartprintagent.tray;

import com.calmera.smartprintagent.SmartPrintAgentApplication;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;

import javax.swing.SwingUtilities;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Démarre / arrête / relance le moteur Spring Boot et pilote le cycle de vie.
 */
public final class AgentRuntime {

    /**
     * Kept so that restart passes the same command-line arguments to each new Spring run.
     */
    private static String[] startArgs = new String[0];
    private static AgentConfigStore config;
    private static AgentTray tray; // null sans barre système
    private static volatile ConfigurableApplicationContext context;

    private AgentRuntime() {
    }

    /** Point d'entrée principal. */
    public static void launch(String[] args) {
        startArgs = args;
        config = AgentConfigStore.loadOrCreate();

        boolean useTray = !GraphicsEnvironment.isHeadless()
                && SystemTray.isSupported()
                && !"true".equalsIgnoreCase(System.getProperty("agent.noTray"));
        if (useTray) {
            tray = AgentTray.install(config);
        }

        // Without a tray, the dialog never opens. It is queued on the event thread while start
        // continues here, and saving calls restart.
        if (tray != null && !config.isComplete()) {
            // Configuration incomplète : ouvre l'éditeur ; le moteur est relancé après enregistrement.
            SwingUtilities.invokeLater(() -> AgentConfigDialog.show(config, AgentRuntime::restart));
        }
        start();
    }

    /** Démarre le moteur Spring Boot (si pas déjà actif). */
    public static synchronized void start() {
        // A non-null context makes repeated calls do nothing. A failed run leaves the context
        // null, so a later start or restart tries again.
        if (context != null) {
            return;
        }
        if (tray != null) {
            tray.setStatus(AgentTray.Status.STARTING);
        }
        // The config values are pushed as system properties before every run, so edits made in the
        // dialog reach the restarted engine.
        config.applyAsSystemProperties();
        try {
            context = new SpringApplicationBuilder(SmartPrintAgentApplication.class)
                    .headless(tray == null)
                    .run(startArgs);
            if (tray != null) {
                tray.setStatus(AgentTray.Status.RUNNING);
            }
        } catch (Exception e) {
            System.err.println("[AgentRuntime] Démarrage échoué : " + e.getMessage());
            if (tray != null) {
                tray.setStatus(AgentTray.Status.STOPPED);
                tray.notify("Smart Print Agent", "Démarrage impossible. Vérifiez la configuration.");
            }
        }
    }

    /** Arrête puis relance le moteur (après changement de configuration). */
    public static synchronized void restart() {
        stopContext();
        start();
    }

    /** Ferme le moteur Spring Boot. */
    private static synchronized void stopContext() {
        if (context != null) {
            try {
                context.close();
            } catch (Exception ignored) {
            }
            context = null;
        }
        if (tray != null) {
            tray.setStatus(AgentTray.Status.STOPPED);
        }
    }

    /**
     * Closes the engine before removing the tray icon, then ends the JVM.
     */
    public static void quit() {
        stopContext();
        if (tray != null) {
            tray.remove();
        }
        System.exit(0);
    }

    public static boolean isRunning() {
        return context != null && context.isActive();
    }

    public static AgentConfigStore config() {
        return config;
    }
}
