/*
 * Declares a Feign HTTP client for the impression endpoints under /api/impression on the
 * agent.server host, with the bearer token added by FeignAgentClientConfig. It reads one
 * impression by id and changes its status.
 */
package com.calmera.smartprintagent.proxy;

import com.calmera.smartprintagent.dao.dto.ImpressionDTO;
import com.calmera.smartprintagent.module.setting.RequestResult;
import com.calmera.smartprintagent.proxy.config.FeignAgentClientConfig;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;

@FeignClient(value = "impression-service", url = "${agent.server}", path = "/api/impression", configuration = FeignAgentClientConfig.class)
public interface ImpressionClient {

    /**
     * The status travels as a plain path segment; ImpressionConsumer sends StatutImpression
     * constant names such as EN_COURS, TERMINE or ECHEC.
     */
    @PutMapping("/status/{impressionId}/{status}")
    RequestResult<Boolean> updateStatut(
            @PathVariable Long impressionId,
            @PathVariable String status);

    @GetMapping("/one/{id}")
    RequestResult<ImpressionDTO> getById(@PathVariable Long id);
}
