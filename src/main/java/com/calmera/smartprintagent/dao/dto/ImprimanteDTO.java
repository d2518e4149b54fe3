/*
 * Describes a printer reported by an agent, with its status, last-seen time and capabilities. The
 * two-argument constructor marks it ONLINE and starts with empty media and orientation lists,
 * while the no-argument one leaves them null. mediaToText and orientToText flatten those lists to
 * ';'-joined text, and the static toList splits such text back.
 */
package com.calmera.smartprintagent.dao.dto;

import com.calmera.smartprintagent.dao.model.StatutImprimante;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Data
@NoArgsConstructor
public class ImprimanteDTO {
    private Integer id = null;

    private String agentAgentId;
    private String name = null;
    private StatutImprimante statut = null;
    private Date lastSeen = null; // Timestamp of the last seen event

    private Boolean supportDuplex;
    private Boolean supportColor;
    private List<String> supportedMedia;
    private List<String> supportedOrientations;

    public ImprimanteDTO(String agentAgentId, String name) {
        this.name = name;
        this.agentAgentId = agentAgentId;
        statut = StatutImprimante.ONLINE;
        supportedMedia = new ArrayList<>();
        supportedOrientations = new ArrayList<>();
    }

    public String mediaToText() {
        return toText(supportedMedia);
    }

    public String orientToText() {
        return toText(supportedOrientations);
    }

    // Valeurs jointes par ';', null si la liste est vide
    private String toText(List<String> array) {
        // A null or empty list gives null, not an empty string; for example [A4, Letter] gives
        // "A4;Letter".
        if (array == null || array.isEmpty()) {
            return null;
        }
        return String.join(";", array);
    }

    // Découpe un texte séparé par ';' en liste
    public static List<String> toList(String array) {
        if (array == null || array.isBlank()) {
            return new ArrayList<>();
        }
        // The returned list is unmodifiable, and split drops trailing empty pieces, so "A4;" gives
        // [A4].
        return Arrays.stream(array.split(";")).toList();
    }

}
