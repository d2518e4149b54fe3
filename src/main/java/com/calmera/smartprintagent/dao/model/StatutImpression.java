/*
 * Print job states; the tests expect TERMINE after printing and ECHEC on failure.
 */
package com.calmera.smartprintagent.dao.model;

public enum StatutImpression {
    ANNULE, EN_COURS, TERMINE, ECHEC
}
