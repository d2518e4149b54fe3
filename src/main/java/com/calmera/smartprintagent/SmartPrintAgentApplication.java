/*
 * Spring Boot entry class that enables Feign clients, scheduled tasks and binding of the agent.*
 * properties. main does not start Spring itself; it hands the arguments to AgentRuntime.launch.
 */
package com.calmera.smartprintagent;

import com.calmera.smartprintagent.config.AgentConfig;
import com.calmera.smartprintagent.tray.AgentRuntime;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableFeignClients
@EnableScheduling
@EnableConfigurationProperties(AgentConfig.class)
public class SmartPrintAgentApplication {

    public static void main(String[] args) {
        AgentRuntime.launch(args);
    }
}
