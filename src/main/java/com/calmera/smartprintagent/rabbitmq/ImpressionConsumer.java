/*
 * Runs the agent's print pipeline. Once the application is ready, it declares one durable RabbitMQ
 * queue per local printer, starts a single-consumer listener on each and sends the printers to the
 * server. A scheduled task then keeps re-sending the printer names. Each message carries an
 * impression id: the listener fetches the impression, skips cancelled or documentless jobs, marks
 * it EN_COURS, prints it through ImprimanteService, waits, then marks it TERMINE or ECHEC. Every
 * entry point does nothing when the agent configuration is disabled.
 */
package com.calmera.smartprintagent.rabbitmq;

import com.calmera.smartprintagent.config.AgentConfig;
import com.calmera.smartprintagent.dao.dto.ImpressionDTO;
import com.calmera.smartprintagent.dao.dto.ImprimanteDTO;
import com.calmera.smartprintagent.dao.model.StatutImpression;
import com.calmera.smartprintagent.module.setting.RequestResult;
import com.calmera.smartprintagent.proxy.ImpressionClient;
import com.calmera.smartprintagent.proxy.ImprimanteClient;
import com.calmera.smartprintagent.service.ImprimanteService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jakarta.annotation.PreDestroy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Consumer des impressions envoyées via RabbitMQ.
 */
@Service
public class ImpressionConsumer {

    private static final Logger logger = LoggerFactory.getLogger(ImpressionConsumer.class);
    private final RabbitAdmin rabbitAdmin;
    private final ConnectionFactory connectionFactory;
    private final ImprimanteService imprimanteService;
    private final RabbitTemplate rabbitTemplate;
    private final ImpressionClient impressionClient;
    private final ImprimanteClient imprimanteClient;
    private final AgentConfig agentConfig;
    /** Containers démarrés par demarrerConsumer, arrêtés à la fermeture du contexte. */
    private final List<SimpleMessageListenerContainer> containers = new CopyOnWriteArrayList<>();

    public ImpressionConsumer(RabbitAdmin rabbitAdmin,
                              ConnectionFactory connectionFactory,
                              ImprimanteService imprimanteService,
                              RabbitTemplate rabbitTemplate, ImpressionClient impressionClient,
                              ImprimanteClient imprimanteClient, AgentConfig agentConfig) {
        this.rabbitAdmin = rabbitAdmin;
        this.connectionFactory = connectionFactory;
        this.imprimanteService = imprimanteService;
        this.rabbitTemplate = rabbitTemplate;
        this.impressionClient = impressionClient;
        this.imprimanteClient = imprimanteClient;
        this.agentConfig = agentConfig;
    }

    /**
     * Runs once, after Spring Boot reports the application ready.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initialiserConsumers() {
        if (!agentConfig.getEnabled()) {
            return;
        }
        // Any failure, from listing printers to the broker or server call, is caught and logged so
        // startup goes on; listeners already started for earlier printers keep running.
        try {
            List<ImprimanteDTO> imprimanteDTOS = imprimanteService.getAllSystemImprimantes();

            for (ImprimanteDTO imprimanteDTO : imprimanteDTOS) {
                // The queue name comes from the agent id and printer name, so each printer of each
                // agent gets its own queue.
                String queueName = RabbitMQConfig.getQueueName(imprimanteDTO.getAgentAgentId(), imprimanteDTO.getName());
                // The second argument makes the queue durable; declaring an existing queue with
                // the same settings succeeds, so a restart reuses it.
                Queue queue = new Queue(queueName, true);
                rabbitAdmin.declareQueue(queue);
                demarrerConsumer(queueName);
                logger.info("Consumer started for the queue : {}", queueName);
            }

            // Runs only after every listener is started; a code other than 200 is neither logged
            // nor retried.
            RequestResult<Boolean> res = imprimanteClient.createOrUpdateMultiple(imprimanteDTOS);
            if (200 == res.getCode()) {
                logger.info("All printers send to server: " + imprimanteDTOS.stream().map(ImprimanteDTO::getName).toList());
            }
        } catch (Exception e) {
            logger.error(
                    "Initialisation des consumers impossible (broker/serveur injoignable ?). "
                            + "L'agent démarre quand même ; redémarrez-le une fois la connexion rétablie. "
                            + "Cause : {}",
                    e.getMessage());
        }
    }

    /**
     * Runs again after a fixed delay from the end of the previous run: 300000 ms unless
     * agent.sync.delay is set.
     */
    @Scheduled(fixedDelayString = "${agent.sync.delay:300000}")
    public void syncAgentPrinters() {
        if (!agentConfig.getEnabled()) {
            return;
        }
        List<String> printerNames = imprimanteService.getAllSystemImprimantes()
                .stream().map(ImprimanteDTO::getName).collect(Collectors.toList());

        RequestResult<Boolean> res = imprimanteClient.synchronizeAgentPrinters(agentConfig.getId(), printerNames);
        if (200 == res.getCode()) {
            logger.info("All printers send to server of update: " + printerNames);
        }
    }

    /**
     * Each queue gets its own container created with new rather than as a Spring bean, so it is
     * started by hand at the end and stopped by arreterConsumers when the context closes.
     */
    public void demarrerConsumer(String queueName) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.addQueueNames(queueName);
        // In MANUAL mode the listener acks or nacks each message itself. With prefetch 1 and one
        // consumer, the broker delivers the next job of a printer only after the current one is
        // settled.
        container.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        container.setPrefetchCount(1);
        // Une queue = une imprimante : un seul flux de traitement.
        container.setConcurrentConsumers(1);
        container.setMaxConcurrentConsumers(1);

        container.setMessageListener((ChannelAwareMessageListener) (message, channel) -> {
            try {
                // The body must convert to a Long impression id; any other payload throws here and
                // goes to the nack below.
                Long impressionId = (Long) rabbitTemplate.getMessageConverter().fromMessage(message);
                traiterImpression(impressionId);
                // The ack also follows the early returns of traiterImpression (not found,
                // cancelled, no document, deleted), so those messages leave the queue.
                channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
            } catch (Exception e) {
                logger.error("Erreur impression", e);
                // With requeue false, a failing message is not put back on this queue, so the same
                // message is not retried endlessly.
                channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);
            }
        });

        container.start();
        containers.add(container);
    }

    @PreDestroy
    public void arreterConsumers() {
        containers.forEach(SimpleMessageListenerContainer::stop);
    }

    /**
     * When the impression cannot be fetched, the method logs and returns without sending any
     * status.
     */
    private void traiterImpression(Long impressionId) {
        logger.info("Impression {} received for processing", impressionId);
        ImpressionDTO impression;
        try {
            impression = impressionClient.getById(impressionId).getData();
        } catch (Exception e) {
            logger.error("Impression {} introuvable en base", impressionId);
            logger.error(e.getLocalizedMessage());
            return;
        }

        // A job cancelled in the database after being queued is skipped with no status change.
        if (StatutImpression.ANNULE.equals(impression.getStatut())) {
            logger.error("Impression {} cancelled in database", impressionId);
            return;
        }

        if (impression.getDocumentId() == null) {
            logger.error("Document not found: {}", impression);
            return;
        }
        if (impression.getDocumentDeleted()) {
            logger.error("Document as been deleted: {}", impression);
            return;
        }

        // This update sits outside the try below, so if it throws, the exception reaches the
        // listener and the message is nacked without ECHEC being set.
        impressionClient.updateStatut(impressionId, StatutImpression.EN_COURS.name());
        logger.info("Impression {} en cours de traitement", impression.getId());
        try {
            imprimanteService.printFile(impression);
            // Attente proportionnelle à la taille du job (feuilles × copies) avant de passer à TERMINE.
            long feuilles = impression.getNbFeuilleImprimer() != null ? impression.getNbFeuilleImprimer() : 1;
            long copies = impression.getNbCopies() != null ? impression.getNbCopies() : 1;
            // Example: 10 sheets and 2 copies give 5000 + 100 × 10 × 2 = 7000 ms, and missing
            // counts default to 1, giving 5100 ms. The sleep holds the queue's only consumer, so
            // the next job waits.
            Thread.sleep(5000 + 100L * feuilles * copies);
        } catch (Exception e) {
            logger.error("Erreur traitement impression {} : {}", impressionId, e.getMessage());
            // An interrupted sleep also lands here, so the job is marked ECHEC even though
            // printFile returned.
            impressionClient.updateStatut(impressionId, StatutImpression.ECHEC.name());
            return;
        }
        impressionClient.updateStatut(impressionId, StatutImpression.TERMINE.name());
        logger.info("Impression {} ended with success", impression.getId());
    }
}
