package com.calmera.smartprintagent.module.setting;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Enveloppe des réponses du serveur et des erreurs de l'agent. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestResult<T> {
    private Date date;
    private T data;
    private Status status;
    private int code;
    private String message;
    private Object details;
}
