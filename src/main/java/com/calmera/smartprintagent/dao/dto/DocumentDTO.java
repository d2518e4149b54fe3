package com.calmera.smartprintagent.dao.dto;

import lombok.Data;

/** Document d'une impression, tel que renvoyé par le serveur. */
@Data
public class DocumentDTO {
    private Long id;
    private String cheminAccess;
    private String filename;
    private Integer nbPages;
    private Boolean deleted = false;
}
