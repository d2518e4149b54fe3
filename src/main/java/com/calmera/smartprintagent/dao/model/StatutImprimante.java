/*
 * Printer states; ONLINE is the only value declared.
 */
package com.calmera.smartprintagent.dao.model;

public enum StatutImprimante {
    ONLINE
}
