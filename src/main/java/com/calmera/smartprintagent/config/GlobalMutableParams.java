package com.calmera.smartprintagent.config;

import lombok.Data;

import org.springframework.stereotype.Component;

/** Paramètres partagés modifiables à l'exécution (jeton du serveur). */
@Data
@Component
public class GlobalMutableParams {
    private volatile String token;
}
