/*
 * Binds agent.id and agent.enabled; a Boolean left unset stays null rather than false.
 */
package com.calmera.smartprintagent.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Propriétés « agent.* » de l'agent. */
@Data
@ConfigurationProperties(prefix = "agent")
public class AgentConfig {
    private String id;
    private Boolean enabled;
}
