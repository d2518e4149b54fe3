/*
 * Starts the agent's Spring context in-process on a random web port with agent.enabled=false, plus
 * a PrintServerStub server on 18091 that agent.server points to. It drives ImprimanteService
 * directly with documents encrypted under the shared key cle-locale. It also calls the Feign
 * clients against the server to check the Authorization header, and checks the error bodies
 * returned for unknown paths and built by GlobalException.
 */
package com.calmera.smartprintagent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmera.smartprintagent.AgentEndToEndTest;
import com.calmera.smartprintagent.config.GlobalMutableParams;
import com.calmera.smartprintagent.crypto.DocumentCrypto;
import com.calmera.smartprintagent.dao.dto.ImpressionDTO;
import com.calmera.smartprintagent.module.exception.BadRequestException;
import com.calmera.smartprintagent.module.exception.GlobalException;
import com.calmera.smartprintagent.module.exception.OperationNotAllowedException;
import com.calmera.smartprintagent.module.security.model.dto.JwtRequestDto;
import com.calmera.smartprintagent.module.setting.RequestResult;
import com.calmera.smartprintagent.proxy.DocumentClient;
import com.calmera.smartprintagent.proxy.LoginClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

import stubs.printer.VirtualPrinter;
import stubs.printserver.PrintServerStub;

/** Mode local (agent.enabled=false), clients Feign, erreurs et règles d'impression. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "agent.enabled=false", "agent.id=agent-local", "agent.server=http://localhost:18091",
        "agent.doc.key=cle-locale"})
class AgentServicesTest {

    static ConfigurableApplicationContext server;
    static PrintServerStub stub;

    @Autowired ImprimanteService imprimanteService;
    @Autowired DocumentClient documentClient;
    @Autowired LoginClient loginClient;
    @Autowired GlobalMutableParams globalMutableParams;
    @Autowired TestRestTemplate rest;

    @BeforeAll
    static void startServer() {
        // Port 18091 must match agent.server in the test properties, or the Feign clients reach
        // nothing.
        server = new SpringApplicationBuilder(PrintServerStub.class).run(
                "--spring.config.name=print-server-stub", "--server.port=18091");
        stub = server.getBean(PrintServerStub.class);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void localModePrintsThePdfBesideAWordFile(@TempDir Path dir) throws Exception {
        // The PDF is written encrypted under the same key as agent.doc.key. The job points at
        // rapport.docx in the same folder, and two output files, one per PDF page, are expected
        // from the PDF beside it.
        Files.write(dir.resolve("rapport.pdf"), PrintServerStub.encrypt(AgentEndToEndTest.pdf(2), "cle-locale"));
        ImpressionDTO dto = AgentEndToEndTest.job(null, "rapport.pdf");
        dto.setDocumentCheminAccess(dir.resolve("rapport.docx").toString());
        Set<String> before = AgentEndToEndTest.files(VirtualPrinter.outputDir());

        imprimanteService.printFile(dto);

        Set<String> printed = AgentEndToEndTest.files(VirtualPrinter.outputDir());
        printed.removeAll(before);
        assertEquals(2, printed.size());
        // In this mode the service must report no system printers.
        assertTrue(imprimanteService.getAllSystemImprimantes().isEmpty());
    }

    @Test
    void printRulesCountSheetsAndRejectUnknownInput() throws Exception {
        ImpressionDTO dto = AgentEndToEndTest.job(null, "x.pdf");
        dto.setNbCopies(2);
        dto.setRectoVerso(true);
        dto.setPageSelectionnee("1,3-5");
        // "1,3-5" selects four of the five pages; duplex prints two pages per sheet, giving two
        // sheets per copy, and two copies make 4.
        assertEquals(4, imprimanteService.printDocumentBytes(AgentEndToEndTest.pdf(5), dto));

        ImpressionDTO text = AgentEndToEndTest.job(null, "notes.txt");
        // A .txt document must raise UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> imprimanteService.printDocumentBytes("texte".getBytes(), text));
        ImpressionDTO unknown = AgentEndToEndTest.job(null, "x.pdf");
        unknown.setImprimanteName("Inconnue");
        // A printer name the system does not know must fail with a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> imprimanteService.printDocumentBytes(AgentEndToEndTest.pdf(1), unknown));
    }

    @Test
    void wrongDocumentKeyIsRejected() throws Exception {
        byte[] enc = PrintServerStub.encrypt("secret".getBytes(), "autre");
        // Decrypting under a different key must throw from the GCM tag check.
        assertThrows(Exception.class, () -> new DocumentCrypto("cle-locale").decrypt(enc));
    }

    @Test
    void feignClientsSendBearerExceptForLogin() throws Exception {
        ImpressionDTO job = AgentEndToEndTest.job(null, "doc.pdf");
        Long documentId = stub.submit(job, AgentEndToEndTest.pdf(1), null).getData().getDocumentId();
        // The server records the last Authorization header; documentClient must send "Bearer "
        // plus the token held in GlobalMutableParams.
        globalMutableParams.setToken("jeton");

        assertEquals("doc.pdf", documentClient.getById(documentId).getData().getFilename());
        assertEquals("Bearer jeton", stub.lastAuthorization);

        assertEquals("marie", loginClient.authenticate(new JwtRequestDto("marie", "mdp")).getData().getUsername());
        // loginClient must send no Authorization header even though a token is set.
        assertNull(stub.lastAuthorization);
        // An empty password must come back as a RequestResult with code 203.
        assertEquals(203, loginClient.authenticate(new JwtRequestDto("marie", "")).getCode());
    }

    @Test
    void failedRequestsGetRequestResultErrorBodies() {
        // An unmapped path on the agent's own web server must give HTTP 500 with a RequestResult
        // body whose code is 215.
        ResponseEntity<RequestResult> res = rest.getForEntity("/inconnu", RequestResult.class);
        assertEquals(500, res.getStatusCode().value());
        assertEquals(215, res.getBody().getCode());

        ServletWebRequest request = new ServletWebRequest(new MockHttpServletRequest("GET", "/x"));
        GlobalException handler = new GlobalException();
        RequestResult<?> bad = (RequestResult<?>) handler.handleApiException(
                new BadRequestException("invalide", List.of("champ")), request).getBody();
        assertEquals(202, bad.getCode());
        // Details given to the exception are copied into the body as is, and the code is 202 for
        // BadRequestException.
        assertEquals(List.of("champ"), bad.getDetails());
        RequestResult<?> refused = (RequestResult<?>) handler.handleApiException(
                new OperationNotAllowedException("refus"), request).getBody();
        assertEquals(207, refused.getCode());
        // Without details, the body carries the request description, "uri=/x", and the code is
        // 207.
        assertEquals("uri=/x", refused.getDetails());
    }
}
