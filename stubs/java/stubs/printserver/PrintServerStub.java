/*
 * Stand-in du serveur d'impression (backend REST + connexion), pour essais et tests uniquement.
 * Garde impressions, documents et imprimantes en mémoire, chiffre les documents comme le serveur
 * (AES-256/GCM, clé = SHA-256 de DOC_ENCRYPTION_KEY, IV de 12 octets en tête) et publie l'id de
 * chaque impression soumise sur la queue RabbitMQ de son imprimante.
 */
package stubs.printserver;

import com.calmera.smartprintagent.dao.dto.DocumentDTO;
import com.calmera.smartprintagent.dao.dto.ImpressionDTO;
import com.calmera.smartprintagent.dao.dto.ImprimanteDTO;
import com.calmera.smartprintagent.dao.model.StatutImpression;
import com.calmera.smartprintagent.module.security.model.UserPrincipal;
import com.calmera.smartprintagent.module.security.model.dto.JwtRequestDto;
import com.calmera.smartprintagent.module.setting.RequestResult;
import com.calmera.smartprintagent.module.setting.Status;
import com.calmera.smartprintagent.rabbitmq.RabbitMQConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class PrintServerStub {

    public final Map<Long, ImpressionDTO> impressions = new ConcurrentHashMap<>();
    public final Map<Long, DocumentDTO> documents = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> contents = new ConcurrentHashMap<>();
    public final Map<String, ImprimanteDTO> imprimantes = new ConcurrentHashMap<>();
    public final Map<String, List<String>> syncs = new ConcurrentHashMap<>();
    public volatile String lastAuthorization;
    private final AtomicLong ids = new AtomicLong();

    private final RabbitTemplate rabbitTemplate;
    private final String docKey;

    public PrintServerStub(RabbitTemplate rabbitTemplate, @Value("${DOC_ENCRYPTION_KEY:}") String docKey) {
        this.rabbitTemplate = rabbitTemplate;
        this.docKey = docKey;
    }

    public static void main(String[] args) {
        System.setProperty("spring.config.name", "print-server-stub");
        SpringApplication.run(PrintServerStub.class, args);
    }

    private static <T> RequestResult<T> ok(T data) {
        return new RequestResult<>(new Date(), data, Status.SUCCESS, 200, "OK", null);
    }

    private static <T> RequestResult<T> error(int code, String message) {
        return new RequestResult<>(new Date(), null, Status.FAIL, code, message, null);
    }

    @PostMapping("/auth/login")
    public RequestResult<UserPrincipal> login(@RequestBody JwtRequestDto request,
                                              @RequestHeader(value = "Authorization", required = false) String auth) {
        lastAuthorization = auth;
        if (request.getUsername() == null || request.getUsername().isBlank()
                || request.getPassword() == null || request.getPassword().isBlank()) {
            return error(203, "Identifiants incorrects");
        }
        UserPrincipal user = new UserPrincipal();
        user.setUsername(request.getUsername());
        return ok(user);
    }

    @GetMapping("/api/document/one/{id}")
    public RequestResult<DocumentDTO> document(@PathVariable Long id,
                                               @RequestHeader(value = "Authorization", required = false) String auth) {
        lastAuthorization = auth;
        DocumentDTO doc = documents.get(id);
        return doc != null ? ok(doc) : error(214, "Document introuvable: " + id);
    }

    @GetMapping("/api/document/download/{documentId}/for-print")
    public HttpEntity<byte[]> download(@PathVariable Long documentId) {
        return new HttpEntity<>(contents.get(documentId));
    }

    @GetMapping("/api/impression/one/{id}")
    public RequestResult<ImpressionDTO> impression(@PathVariable Long id) {
        ImpressionDTO impression = impressions.get(id);
        return impression != null ? ok(impression) : error(214, "Impression introuvable: " + id);
    }

    @PutMapping("/api/impression/status/{impressionId}/{status}")
    public RequestResult<Boolean> status(@PathVariable Long impressionId, @PathVariable String status) {
        ImpressionDTO impression = impressions.get(impressionId);
        if (impression == null) {
            return error(214, "Impression introuvable: " + impressionId);
        }
        impression.setStatut(StatutImpression.valueOf(status));
        return ok(true);
    }

    @PostMapping("/api/imprimante/sync/{agentId}")
    public RequestResult<Boolean> sync(@PathVariable String agentId, @RequestBody List<String> printerNames) {
        syncs.put(agentId, printerNames);
        return ok(true);
    }

    @PostMapping("/api/imprimante/saveMultiple")
    public RequestResult<Boolean> saveMultiple(@RequestBody List<ImprimanteDTO> printers) {
        printers.forEach(p -> imprimantes.put(p.getAgentAgentId() + "/" + p.getName(), p));
        return ok(true);
    }

    @GetMapping("/stub/imprimantes")
    public Map<String, ImprimanteDTO> imprimantes() {
        return imprimantes;
    }

    /**
     * Soumet une impression : champs de ImpressionDTO en paramètres, contenu du document en corps
     * (vide = sans document), clé de chiffrement facultative (défaut DOC_ENCRYPTION_KEY).
     */
    @PostMapping("/stub/impressions")
    public RequestResult<ImpressionDTO> submit(@ModelAttribute ImpressionDTO impression,
                                               @RequestBody(required = false) byte[] content,
                                               @RequestParam(required = false) String key) throws Exception {
        impression.setId(ids.incrementAndGet());
        if (content != null && content.length > 0) {
            DocumentDTO doc = new DocumentDTO();
            doc.setId(ids.incrementAndGet());
            doc.setFilename(impression.getDocumentFilename());
            doc.setDeleted(impression.getDocumentDeleted());
            documents.put(doc.getId(), doc);
            contents.put(doc.getId(), encrypt(content, key != null ? key : docKey));
            impression.setDocumentId(doc.getId());
        }
        impressions.put(impression.getId(), impression);
        rabbitTemplate.convertAndSend("", RabbitMQConfig.getQueueName(
                impression.getImprimanteAgentAgentId(), impression.getImprimanteName()), impression.getId());
        return ok(impression);
    }

    public static byte[] encrypt(byte[] plain, String key) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(128, iv));
        byte[] enc = cipher.doFinal(plain);
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return out;
    }
}
