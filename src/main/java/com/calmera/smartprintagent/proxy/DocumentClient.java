/*
 * Declares a Feign HTTP client for the document endpoints under /api/document on the server named
 * by the agent.server property. It uses FeignAgentClientConfig, whose interceptor adds the bearer
 * token. getById reads one document wrapped in RequestResult.
 */
package com.calmera.smartprintagent.proxy;

import com.calmera.smartprintagent.dao.dto.DocumentDTO;
import com.calmera.smartprintagent.module.setting.RequestResult;
import com.calmera.smartprintagent.proxy.config.FeignAgentClientConfig;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@FeignClient(value = "document-service", url = "${agent.server}", path = "/api/document", configuration = FeignAgentClientConfig.class)
public interface DocumentClient {
    @GetMapping("/one/{id}")
    RequestResult<DocumentDTO> getById(@PathVariable Long id);

    /**
     * Reads the whole printable content into memory as a byte array, and keeps the response
     * headers in the returned HttpEntity.
     */
    @GetMapping("/download/{documentId}/for-print")
    @ResponseBody
    HttpEntity<byte[]> downloadDocument(@PathVariable Long documentId);
}
