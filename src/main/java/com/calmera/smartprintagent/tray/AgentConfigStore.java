package com.calmera.smartprintagent.tray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Lit/écrit un config.properties externe dont les clés correspondent aux
 * properties Spring. Placé dans %APPDATA%\SmartPrintAgent\ (Windows), sinon
 * dans ~/.smartprintagent/.
 */
public class AgentConfigStore {

    /** Clés connues, dans l'ordre du formulaire : key -> libellé affiché. */
    public static final Map<String, String> FIELDS = new LinkedHashMap<>();
    static {
        FIELDS.put("agent.id", "Identifiant de l'agent");
        FIELDS.put("agent.server", "URL du serveur");
        FIELDS.put("server.port", "Port du service");
        FIELDS.put("spring.rabbitmq.host", "Hôte RabbitMQ");
        FIELDS.put("spring.rabbitmq.port", "Port RabbitMQ");
        FIELDS.put("spring.rabbitmq.username", "Utilisateur RabbitMQ");
        FIELDS.put("spring.rabbitmq.password", "Mot de passe RabbitMQ");
        FIELDS.put("agent.doc.key", "Clé de chiffrement des documents");
        FIELDS.put("agent.print.masterKey", "Clé-maître impression locale");
        FIELDS.put("agent.print.secret", "Secret local explicite");
        FIELDS.put("agent.local.udpPort", "Port UDP découverte locale");
    }

    /** Paramètres avancés, masqués par défaut (affichés via Alt+M). */
    public static boolean isAdvanced(String key) {
        // Ne conserve que les paramètres clés (l'identifiant de l'agent et
        // le port du service) ; tout le reste est avancé.
        return !"agent.id".equals(key) && !"server.port".equals(key);
    }

    /** Variable d'environnement correspondante (lue si le fichier n'existe pas encore). */
    private static final Map<String, String> ENV = new LinkedHashMap<>();
    static {
        ENV.put("agent.id", "AGENT_ID");
        ENV.put("agent.server", "SERVER_HOST");
        ENV.put("server.port", "PORT");
        ENV.put("spring.rabbitmq.host", "RAB_HOST");
        ENV.put("spring.rabbitmq.port", "RAB_PORT");
        ENV.put("spring.rabbitmq.username", "RAB_USER");
        ENV.put("spring.rabbitmq.password", "RAB_PWD");
        ENV.put("agent.doc.key", "DOC_ENCRYPTION_KEY");
        ENV.put("agent.print.masterKey", "PRINT_MASTER_KEY");
        ENV.put("agent.print.secret", "PRINT_SECRET");
        ENV.put("agent.local.udpPort", "LOCAL_UDP_PORT");
    }

    /** Mots de passe / clés : stockés chiffrés dans le fichier. */
    public static boolean isSecret(String key) {
        String k = key.toLowerCase();
        return k.contains("password") || k.contains("key") || k.contains("secret");
    }

    private final Path file;
    private final Properties props = new Properties();

    private AgentConfigStore(Path file) {
        this.file = file;
    }

    public static Path defaultFile() {
        String appData = System.getenv("APPDATA");
        Path dir = (appData != null && !appData.isBlank())
                ? Paths.get(appData, "SmartPrintAgent")
                : Paths.get(System.getProperty("user.home"), ".smartprintagent");
        return dir.resolve("config.properties");
    }

    /** Charge le fichier existant, sinon le crée à partir des variables d'environnement. */
    public static AgentConfigStore loadOrCreate() {
        AgentConfigStore store = new AgentConfigStore(defaultFile());
        try {
            if (Files.exists(store.file)) {
                try (InputStream in = Files.newInputStream(store.file)) {
                    store.props.load(in);
                }
                // Déchiffre les secrets stockés au format « enc: »
                for (String key : FIELDS.keySet()) {
                    if (isSecret(key)) {
                        store.props.setProperty(key,
                                SecretCrypto.decrypt(store.props.getProperty(key, "")));
                    }
                }
            } else {
                Files.createDirectories(store.file.getParent());
                for (String key : FIELDS.keySet()) {
                    String env = System.getenv(ENV.getOrDefault(key, ""));
                    store.props.setProperty(key, env != null ? env : "");
                }
                store.save();
            }
        } catch (IOException e) {
            System.err.println("[AgentConfig] Lecture/création impossible : " + e.getMessage());
        }
        return store;
    }

    public Path file() {
        return file;
    }

    public String get(String key) {
        return props.getProperty(key, "");
    }

    public void set(String key, String value) {
        props.setProperty(key, value == null ? "" : value.trim());
    }

    /** Faux si le fichier n'a pas pu être écrit. */
    public boolean save() {
        try {
            Files.createDirectories(file.getParent());
            // Chiffre les secrets à la sauvegarde (config.properties reste lisible clé=valeur)
            Properties onDisk = new Properties();
            for (String key : props.stringPropertyNames()) {
                String v = props.getProperty(key);
                onDisk.setProperty(key, isSecret(key) ? SecretCrypto.encrypt(v) : v);
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                onDisk.store(out, "Smart Print Agent - configuration (éditée via l'interface)");
            }
            return true;
        } catch (IOException e) {
            System.err.println("[AgentConfig] Sauvegarde impossible : " + e.getMessage());
            return false;
        }
    }

    /** Vrai si l'identifiant de l'agent est renseigné. */
    public boolean isComplete() {
        return !get("agent.id").isBlank();
    }

    /** Publie les valeurs comme propriétés système (elles priment sur application.properties). */
    public void applyAsSystemProperties() {
        for (String key : FIELDS.keySet()) {
            String v = get(key);
            if (v != null && !v.isBlank()) {
                System.setProperty(key, v);
            }
        }
    }
}
