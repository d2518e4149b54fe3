/*
 * Holds the queue naming rule and a RabbitAdmin bean built on Spring's connection factory.
 */
package com.calmera.smartprintagent.rabbitmq;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Configuration RabbitMQ : une queue par imprimante de chaque agent. */
@Configuration
public class RabbitMQConfig {

    public static String getQueueName(String agentId, String printerName) {
        // For example, agent "agent-test" and printer "P1" give "impression.agent-test.P1"; the
        // parts are joined unescaped.
        return "impression." + agentId + "." + printerName;
    }

    @Bean
    public RabbitAdmin rabbitAdmin(ConnectionFactory connectionFactory) {
        return new RabbitAdmin(connectionFactory);
    }
}
