/*
 * Declares a Feign HTTP client that reports this agent's printers to the /api/imprimante endpoints
 * on the agent.server host. Requests carry the bearer token added by FeignAgentClientConfig.
 */
package com.calmera.smartprintagent.proxy;

import com.calmera.smartprintagent.dao.dto.ImprimanteDTO;
import com.calmera.smartprintagent.module.setting.RequestResult;
import com.calmera.smartprintagent.proxy.config.FeignAgentClientConfig;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(value = "imprimante-service", url = "${agent.server}", path = "/api/imprimante", configuration = FeignAgentClientConfig.class)
public interface ImprimanteClient {
    /**
     * Sends the agent id in the path and only the local printer names as the JSON body;
     * ImpressionConsumer calls it on a fixed schedule.
     */
    @PostMapping("/sync/{agentId}")
    RequestResult<Boolean> synchronizeAgentPrinters(@PathVariable String agentId, @RequestBody List<String> printerNames);

    /**
     * Posts full printer DTOs in one request; ImpressionConsumer calls it once at startup, after
     * the queues are declared.
     */
    @PostMapping("/saveMultiple")
    RequestResult<Boolean> createOrUpdateMultiple(@RequestBody List<ImprimanteDTO> imprimantes);
}
