/*
 * Mutable holder for one print job's settings and identifying fields; Lombok @Data generates its
 * getters, setters, equals, hashCode and toString.
 */
package com.calmera.smartprintagent.local.dto;

import lombok.Data;

@Data
public class LocalPrintMeta {
    private String protocol;
    private String agentId;
    private String jobId;
    private String printerName;
    private Integer nbCopies;
    private String modeCouleur;
    private Boolean rectoVerso;
    private String typeFormat;
    private String orientation;
    private String pageSelectionnee;
    private String documentFilename;
    /**
     * Primitive, so these read 0 when unset, unlike the boxed fields, which read null.
     */
    private long ts;
    private long exp;
    private String mac;
}
