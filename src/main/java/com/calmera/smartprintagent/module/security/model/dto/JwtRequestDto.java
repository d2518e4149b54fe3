/*
 * Plain credential pair; the all-args constructor takes the username first, then the password.
 */
package com.calmera.smartprintagent.module.security.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Identifiants envoyés à /auth/login. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JwtRequestDto {
    private String username;
    private String password;
}
