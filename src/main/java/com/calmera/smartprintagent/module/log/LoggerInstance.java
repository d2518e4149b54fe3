/*
 * A static SLF4J logger named after the application class, used by the exception handlers.
 */
package com.calmera.smartprintagent.module.log;

import com.calmera.smartprintagent.SmartPrintAgentApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerInstance {
    public static final Logger logger = LoggerFactory.getLogger(SmartPrintAgentApplication.class);

}
