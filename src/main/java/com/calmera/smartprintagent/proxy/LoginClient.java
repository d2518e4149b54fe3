/*
 * Declares the Feign client that posts login credentials to /auth/login and gets back a
 * UserPrincipal in a RequestResult. FeignAgentClientConfig adds no bearer token to this call,
 * because its interceptor returns early for any method named authenticate.
 */
package com.calmera.smartprintagent.proxy;

import com.calmera.smartprintagent.module.security.model.UserPrincipal;
import com.calmera.smartprintagent.module.security.model.dto.JwtRequestDto;
import com.calmera.smartprintagent.module.setting.RequestResult;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(value = "login-service", url = "${agent.server}", path = "/auth")
public interface LoginClient {
    @PostMapping("/login")
    RequestResult<UserPrincipal> authenticate(@RequestBody JwtRequestDto request);
}
