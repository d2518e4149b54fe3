/*
 * Unit checks, with no Spring context, on printer description texts and on the CDR log line
 * format.
 */
package com.calmera.smartprintagent.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.calmera.smartprintagent.dao.dto.ImprimanteDTO;
import com.calmera.smartprintagent.module.log.cdr.CDRLogger;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class DescriptionAndCdrTest {

    @Test
    void printerDescriptionTexts() {
        ImprimanteDTO dto = new ImprimanteDTO("agent", "P1");
        // With no media the text is null rather than empty. Entries are joined with ';' in
        // insertion order, toList splits them back, and blank input gives an empty list.
        assertNull(dto.mediaToText());
        dto.getSupportedMedia().addAll(List.of("iso-a4", "iso-a3"));
        dto.getSupportedOrientations().add("portrait");
        assertEquals("iso-a4;iso-a3", dto.mediaToText());
        assertEquals("portrait", dto.orientToText());
        assertEquals(List.of("iso-a4", "iso-a3"), ImprimanteDTO.toList("iso-a4;iso-a3"));
        assertEquals(List.of(), ImprimanteDTO.toList(" "));
    }

    @Test
    void cdrLineKeepsEmptyFields() {
        Logger logger = mock(Logger.class);
        // Each field is preceded by ';', so a null in the middle leaves an empty field: A, 1,
        // null, 3 gives ";A;1;;3".
        CDRLogger.getInstance().log(logger, "A", "1", null, "3");
        verify(logger).info(";A;1;;3");
        // With a leading null followed by "x", only ";x" is expected.
        CDRLogger.getInstance().log(logger, null, "x");
        verify(logger).info(";x");
    }
}
