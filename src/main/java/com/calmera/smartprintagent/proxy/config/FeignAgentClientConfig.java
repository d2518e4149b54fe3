/*
 * Supplies a Feign request interceptor that adds an Authorization bearer header to outgoing
 * requests. It reads the token from the shared GlobalMutableParams bean each time a request is
 * built. A token stored after startup is therefore used on the next call, without rebuilding any
 * client.
 */
package com.calmera.smartprintagent.proxy.config;

import com.calmera.smartprintagent.config.GlobalMutableParams;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FeignAgentClientConfig {
    @Autowired
    private GlobalMutableParams globalParams;

    @Bean
    public RequestInterceptor bearerAuthRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void apply(RequestTemplate template) {
                // The match is on method name only, so any client method called authenticate is
                // sent without the header, whatever interface declares it.
                if (template.methodMetadata().method().getName().equals("authenticate")) {
                    return;
                }
                String token = globalParams.getToken();
                // When no token is stored yet, the request is sent with no Authorization header at
                // all, not with an empty bearer value.
                if (token != null) {
                    template.header("Authorization", "Bearer " + token);
                }
            }
        };
    }
}
