/*
 * Checks a first launch with no saved configuration. After the default config file is deleted,
 * main must open the configuration dialog with an empty agent id. Saving an id must write it to
 * the file, set it as a system property and leave the engine running. It reuses the Swing lookup
 * helpers of AgentEndToEndTest.
 */
package com.calmera.smartprintagent;

import static com.calmera.smartprintagent.AgentEndToEndTest.button;
import static com.calmera.smartprintagent.AgentEndToEndTest.field;
import static com.calmera.smartprintagent.AgentEndToEndTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmera.smartprintagent.tray.AgentConfigStore;
import com.calmera.smartprintagent.tray.AgentRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Premier lancement sans AGENT_ID (exécution surefire à part) : la configuration s'ouvre d'elle-même. */
public class FirstRunTest {

    @Test
    void firstRunWithoutAgentIdOpensConfigDialogAndRestartsWithSavedId() throws Exception {
        // Deleting the file makes this a first run even if an earlier run left one behind.
        Files.deleteIfExists(AgentConfigStore.defaultFile());
        SmartPrintAgentApplication.main(new String[0]);
        JTextField id = field("Identifiant de l'agent");
        assertEquals("", id.getText());
        onEdt(() -> id.setText("agent-premier"));
        onEdt(button("Enregistrer et redémarrer")::doClick);
        assertTrue(Files.readString(AgentRuntime.config().file(), StandardCharsets.ISO_8859_1).contains("agent.id=agent-premier"));
        assertEquals("agent-premier", System.getProperty("agent.id"));
        assertTrue(AgentRuntime.isRunning());
    }
}
