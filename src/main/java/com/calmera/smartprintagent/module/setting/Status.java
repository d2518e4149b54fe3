/*
 * Defines three constant values, SUCCESS, FAIL and ERROR, carrying no data.
 */
package com.calmera.smartprintagent.module.setting;

public enum Status {
    SUCCESS,
    FAIL,
    ERROR
}
