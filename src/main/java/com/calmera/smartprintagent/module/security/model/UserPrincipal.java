package com.calmera.smartprintagent.module.security.model;

import lombok.Data;

/** Utilisateur connecté renvoyé par le serveur. */
@Data
public class UserPrincipal {
    private String username;
}
