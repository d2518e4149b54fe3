/*
 * Carries one print job's settings, pricing, status and the ids and names of its linked document,
 * printer, user and print point as a flat bean. Lombok's @Data generates the accessors, equals,
 * hashCode and toString, and every field starts null except documentDeleted and dateCreation.
 */
package com.calmera.smartprintagent.dao.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calmera.smartprintagent.dao.model.StatutImpression;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * Data Transfer Object pour l'entité Impression.
 *
 */
@Data
public class ImpressionDTO {

    private Long id = null;

    @JsonProperty("nbCopies")
    private Integer nbCopies = null;
    private String orientation = null;
    private String modeCouleur = null;
    private Boolean rectoVerso = null;
    private String typeFormat = null;
    private String pageSelectionnee = null;
    private StatutImpression statut = null;
    @JsonProperty("nbFeuilleImprimer")
    private Integer nbFeuilleImprimer = null;
    private Double montantFeuille = null;
    private Double montantTotal = null;

    private Long documentId = null;

    /**
     * Defaults to false rather than null, so a new instance reads as a document that has not been
     * deleted.
     */
    private Boolean documentDeleted = false;

    private Integer utilisateurId = null;

    private Integer imprimanteId = null;

    /**
     * Stamped when the object is constructed, so an instance keeps that time unless a setter or
     * incoming JSON value replaces it.
     */
    private LocalDateTime dateCreation = LocalDateTime.now();

    private String imprimanteName = null;  // Nom de l'imprimante
    private String documentCheminAccess = null;  // Chemin d'accès du document
    private String documentFilename = null;  // Nom du document
    private Integer documentNbPages = null;  // Nombre total de pages du document
    private Long pointImpressionId = null;  // Identifiant du point d'impression
    private String pointImpressionName = null;  // Nom du point d'impression
    private String imprimanteAgentAgentId = null;
    private String imprimanteAgentDisplayName = null;
}
