/*
 * Runs the whole agent as a user start would: against a PrintServerStub server on port 18090, the
 * broker on localhost and the VirtualPrinter. It then drives the tray menu and Swing dialogs by
 * searching the open windows for components. start() sets up the shared static state, the server
 * context and its PrintServerStub bean, whose maps impressions, imprimantes and syncs show what
 * the agent reported. Only the quit test carries an order, Integer.MAX_VALUE, so it runs after all
 * the unannotated tests. Those tests share one running agent that the config-save and restart
 * tests restart.
 */
package com.calmera.smartprintagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmera.smartprintagent.dao.dto.ImpressionDTO;
import com.calmera.smartprintagent.dao.model.StatutImpression;
import com.calmera.smartprintagent.rabbitmq.RabbitMQConfig;
import com.calmera.smartprintagent.tray.AgentRuntime;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.printer.VirtualPrinter;
import stubs.printserver.PrintServerStub;

/** L'agent lancé comme par ses utilisateurs (main → AgentRuntime.launch) contre le broker réel et les stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AgentEndToEndTest {

    /**
     * Name under which VirtualPrinter registers; job DTOs and queue names use it.
     */
    static final String PRINTER = VirtualPrinter.NAME;
    static ConfigurableApplicationContext server;
    static PrintServerStub stub;

    @BeforeAll
    static void start() {
        // The server starts first so the agent finds it when launching; port 18090 is also the
        // server URL the config dialog test expects.
        server = new SpringApplicationBuilder(PrintServerStub.class).run(
                "--spring.config.name=print-server-stub", "--server.port=18090");
        stub = server.getBean(PrintServerStub.class);
        // Goes through main as a real launch does; the short agent.sync.delay lets the schedule
        // test see a sync well within its 30-second wait.
        SmartPrintAgentApplication.main(new String[]{"--agent.sync.delay=1000"});
    }

    @AfterAll
    static void stop() {
        // Only the server is closed here; stopping the agent is left to the quit test that runs
        // last.
        server.close();
    }

    @Test
    void startsFromConfigFileBuiltFromEnvironment() throws Exception {
        assertTrue(AgentRuntime.isRunning());
        // The file is read as ISO-8859-1, the encoding of Java properties files. That format
        // escapes a colon as \:, hence the enc\: checks showing that the broker password and
        // document key are stored encrypted.
        String file = Files.readString(AgentRuntime.config().file(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(file.contains("agent.id=agent-test"));
        assertTrue(file.contains("spring.rabbitmq.password=enc\\:"));
        assertTrue(file.contains("agent.doc.key=enc\\:"));
        // The document key must reach the running agent decrypted, as a system property.
        assertEquals("cle-documents-test", System.getProperty("agent.doc.key"));
    }

    @Test
    void trayIconShowsRunningState() {
        // Exactly one icon is expected; clickMenu relies on index 0 being the agent's.
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        assertEquals("Smart Print Agent — en marche", icons[0].getToolTip());
    }

    @Test
    void declaresOneQueuePerPrinterAndSendsPrinters() {
        // A separate connection checks the queue from outside the agent; getQueueProperties
        // returns null for a missing queue, and finally closes the connection even when the
        // assertion fails.
        CachingConnectionFactory cf = new CachingConnectionFactory("localhost");
        try {
            assertNotNull(new RabbitAdmin(cf).getQueueProperties(RabbitMQConfig.getQueueName("agent-test", PRINTER)));
        } finally {
            cf.destroy();
        }
        // The server keys printers as agentId/printerName, and the virtual printer must be
        // reported with duplex support.
        assertTrue(stub.imprimantes.get("agent-test/" + PRINTER).getSupportDuplex());
    }

    @Test
    void syncsPrinterNamesOnSchedule() throws Exception {
        // Clearing first means the wait sees a fresh scheduled sync, not one recorded at startup.
        stub.syncs.clear();
        until(30000, () -> stub.syncs.get("agent-test") != null);
        assertEquals(List.of(PRINTER), stub.syncs.get("agent-test"));
    }

    @Test
    void printsPdfAndImageJobsAndSkipsOrFailsTheOthers() throws Exception {
        File dir = VirtualPrinter.outputDir();
        Set<String> before = files(dir);

        // Four jobs that must not print: one already cancelled, one with an empty body, one whose
        // document is flagged deleted, and one encrypted with a key other than the agent's.
        ImpressionDTO cancelled = submit(job(StatutImpression.ANNULE, "a.pdf"), pdf(1), null);
        ImpressionDTO noDocument = submit(job(null, "b.pdf"), new byte[0], null);
        ImpressionDTO deleted = job(null, "c.pdf");
        deleted.setDocumentDeleted(true);
        deleted = submit(deleted, pdf(1), null);
        ImpressionDTO wrongKey = submit(job(null, "d.pdf"), pdf(1), "autre-cle");

        ImpressionDTO pdfJob = job(null, "e.pdf");
        pdfJob.setNbCopies(2);
        pdfJob.setTypeFormat("A3");
        pdfJob.setPageSelectionnee("2");
        // Two copies of page 2 of a three-page PDF on A3 should yield two page-2 output files.
        pdfJob = submit(pdfJob, pdf(3), null);

        ImpressionDTO imageJob = job(null, "f.png");
        imageJob.setOrientation("PAYSAGE");
        imageJob.setModeCouleur("NOIR_BLANC");
        imageJob = submit(imageJob, png(), null);

        // Only the image job, submitted last, is awaited; the other status checks count on the
        // earlier jobs being handled by then.
        assertEquals(StatutImpression.TERMINE, waitFor(imageJob.getId()));
        assertEquals(StatutImpression.TERMINE, stub.impressions.get(pdfJob.getId()).getStatut());
        // A wrong key ends in ECHEC and a cancelled job keeps ANNULE, while the empty and deleted
        // jobs are left with no status at all.
        assertEquals(StatutImpression.ECHEC, stub.impressions.get(wrongKey.getId()).getStatut());
        assertEquals(StatutImpression.ANNULE, stub.impressions.get(cancelled.getId()).getStatut());
        assertNull(stub.impressions.get(noDocument.getId()).getStatut());
        assertNull(stub.impressions.get(deleted.getId()).getStatut());

        Set<String> printed = files(dir);
        printed.removeAll(before);
        // Three new files: two copies of the PDF page and the single image page.
        assertEquals(3, printed.size(), printed.toString());
        List<BufferedImage> a3 = printed.stream().filter(f -> f.contains("-page2")).map(f -> read(new File(dir, f))).toList();
        assertEquals(2, a3.size());
        // 842 x 1191 is A3 in points at 72 per inch (297 x 420 mm), the size the A3 output images
        // must have although PDFBox's default pages are Letter.
        assertEquals(842, a3.get(0).getWidth());
        assertEquals(1191, a3.get(0).getHeight());
        BufferedImage image = printed.stream().filter(f -> f.contains("-page1")).map(f -> read(new File(dir, f))).findFirst().get();
        // The 40x20 source is already wider than tall; the landscape job must stay wider and the
        // NOIR_BLANC mode must come out as an 8-bit grey image.
        assertTrue(image.getWidth() > image.getHeight());
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
    }

    @Test
    void configDialogShowsFieldsRevealsAdvancedOnesAndSavesThenRestarts() throws Exception {
        clickMenu("Configuration…");
        assertEquals("18081", field("Port du service").getText());
        JTextField udp = field("Port UDP découverte locale");
        String before = udp.getText();
        // Advanced fields start hidden: the UDP field exists but is not showing, and the Windows
        // autostart checkbox is invisible.
        assertFalse(udp.isShowing());
        assertFalse(find(JCheckBox.class, c -> c.getText().contains("Windows")).isVisible());
        onEdt(() -> udp.setText("1111"));
        // Annuler must discard the edit, so the reopened dialog shows the old UDP port.
        onEdt(button("Annuler")::doClick);

        clickMenu("Configuration…");
        JTextField reopened = field("Port UDP découverte locale");
        assertEquals(before, reopened.getText());
        JComponent root = (JComponent) SwingUtilities.getRootPane(reopened).getContentPane();
        // Calls the Alt+M action registered on the content pane directly, revealing the advanced
        // fields without a real key event.
        onEdt(() -> root.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK)).actionPerformed(null));
        assertTrue(reopened.isShowing());
        assertEquals("http://localhost:18090", field("URL du serveur").getText());
        // The process id serves as a value that differs between runs, so the saved file must
        // contain this run's entry.
        String pid = String.valueOf(ProcessHandle.current().pid());
        onEdt(() -> reopened.setText(pid));
        onEdt(button("Enregistrer et redémarrer")::doClick);
        assertTrue(Files.readString(AgentRuntime.config().file(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("agent.local.udpPort=" + pid));
        // Saving must also push the value into system properties before the engine restarts.
        assertEquals(pid, System.getProperty("agent.local.udpPort"));
        assertTrue(AgentRuntime.isRunning());
    }

    @Test
    void statusWindowShowsAgentIdAndState() throws Exception {
        clickMenu("Statut…");
        JButton close = button("Fermer");
        // Labels are collected from the window that owns the Fermer button and must include the
        // agent id and the running-state text.
        Set<String> texts = all(JLabel.class, SwingUtilities.getWindowAncestor(close)).stream()
                .map(JLabel::getText).collect(Collectors.toSet());
        assertTrue(texts.containsAll(List.of("agent-test", "En marche")), texts.toString());
        onEdt(close::doClick);
    }

    @Test
    void logViewerTailsTheLogFileWithAutoAndManualRefresh() throws Exception {
        clickMenu("Journaux…");
        JTextArea area = find(JTextArea.class, a -> true);
        String mark = "marqueur-" + System.nanoTime();
        LoggerFactory.getLogger(AgentEndToEndTest.class).info(mark + "-auto");
        // Auto refresh must show a newly logged line within 30 seconds.
        until(30000, () -> area.getText().contains(mark + "-auto"));
        // With auto refresh turned off, only Rafraîchir can load the second line, and it must do
        // so at once, since the assertion follows the click directly.
        onEdt(find(JCheckBox.class, c -> "Actualisation auto".equals(c.getText()))::doClick);
        LoggerFactory.getLogger(AgentEndToEndTest.class).info(mark + "-manuel");
        onEdt(button("Rafraîchir")::doClick);
        assertTrue(area.getText().contains(mark + "-manuel"));
        onEdt(button("Fermer")::doClick);
    }

    @Test
    void restartFromMenuStartsANewEngine() throws Exception {
        // Emptying the printer map and waiting for it to refill shows that a new engine registered
        // its printers again after the restart.
        stub.imprimantes.clear();
        clickMenu("Redémarrer");
        until(30000, () -> !stub.imprimantes.isEmpty() && AgentRuntime.isRunning());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void quitFromMenuStopsEngineRemovesIconAndExits() throws Exception {
        AtomicInteger exit = new AtomicInteger(-1);
        // The manager records the exit status and turns System.exit into a SecurityException; the
        // empty checkPermission refuses nothing else. finally removes it so later code can exit
        // normally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) {
                exit.set(status);
                throw new SecurityException("sortie interceptée par le test");
            }
        });
        try {
            clickMenu("Quitter");
            // The menu must request exit status 0 within 30 seconds.
            until(30000, () -> exit.get() == 0);
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(AgentRuntime.isRunning());
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }

    /** Ouvre le menu comme un clic gauche (appui puis relâchement) sur l'icône, puis clique la ligne demandée. */
    static void clickMenu(String label) throws Exception {
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        JLabel source = new JLabel();
        for (MouseListener l : icon.getMouseListeners()) {
            // A press then release with BUTTON1 on a throwaway JLabel source mimics a left click
            // at screen point 600,400 for every listener on the icon.
            l.mousePressed(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 600, 400, 1, false, MouseEvent.BUTTON1));
            l.mouseReleased(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 600, 400, 1, false, MouseEvent.BUTTON1));
        }
        // Each menu row is the parent of its text label; the synthetic click goes to that row's
        // listeners on the EDT.
        Component row = find(JLabel.class, l -> label.equals(l.getText())).getParent();
        onEdt(() -> {
            for (MouseListener l : row.getMouseListeners()) {
                l.mouseClicked(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            }
        });
    }

    static JTextField field(String label) throws Exception {
        // A form row is expected to hold its label and, at child index 2 of the same parent, the
        // text field; changing that layout breaks every field lookup.
        return (JTextField) find(JLabel.class, l -> label.equals(l.getText())).getParent().getComponent(2);
    }

    static JButton button(String text) throws Exception {
        return find(JButton.class, b -> text.equals(b.getText()));
    }

    static <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception {
        // Polls every showing window for up to 10 seconds at 100 ms intervals and returns the
        // first match in window and depth-first order. It throws an AssertionError naming the type
        // if nothing matches.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                for (T c : w.isShowing() ? all(type, w) : List.<T>of()) {
                    if (match.test(c)) {
                        return c;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Composant introuvable : " + type.getSimpleName());
    }

    static <T extends Component> List<T> all(Class<T> type, Container root) {
        List<T> found = new ArrayList<>();
        // Depth-first over the children of root, excluding root itself; a matching container is
        // both returned and searched.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container k) {
                found.addAll(all(type, k));
            }
        }
        return found;
    }

    static void onEdt(Runnable r) throws Exception {
        // invokeAndWait blocks until the EDT has run r, so the next assertion sees its effects;
        // calling it from the EDT itself throws.
        SwingUtilities.invokeAndWait(r);
    }

    static void until(long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 100 ms until the condition holds or time is up, then asserts it once more,
        // so a condition that turns true right at the deadline still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Baseline job for agent-test on the virtual printer, with one sheet and one copy; the status
     * is kept as passed, null for a fresh job.
     */
    public static ImpressionDTO job(StatutImpression statut, String filename) {
        ImpressionDTO dto = new ImpressionDTO();
        dto.setStatut(statut);
        dto.setDocumentFilename(filename);
        dto.setImprimanteName(PRINTER);
        dto.setImprimanteAgentAgentId("agent-test");
        dto.setNbFeuilleImprimer(1);
        dto.setNbCopies(1);
        return dto;
    }

    static ImpressionDTO submit(ImpressionDTO dto, byte[] content, String key) throws Exception {
        // The returned DTO carries the id the server assigned, which later lookups in impressions
        // use.
        return stub.submit(dto, content, key).getData();
    }

    static StatutImpression waitFor(Long id) throws Exception {
        // Up to 90 seconds; only TERMINE or ECHEC end the wait, and ANNULE does not.
        until(90000, () -> {
            StatutImpression s = stub.impressions.get(id).getStatut();
            return s == StatutImpression.TERMINE || s == StatutImpression.ECHEC;
        });
        return stub.impressions.get(id).getStatut();
    }

    public static byte[] pdf(int pages) throws Exception {
        // try-with-resources closes both the document and the stream after saving.
        try (PDDocument doc = new PDDocument(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A 40x20 image, all black since its pixels start at zero, wider than tall.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    public static Set<String> files(File dir) {
        String[] names = dir.list();
        // dir.list gives null when the directory does not exist, which is treated as an empty set.
        return names == null ? new java.util.HashSet<>() : Arrays.stream(names).collect(Collectors.toSet());
    }

    static BufferedImage read(File f) {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return ImageIO.read(in);
        } catch (Exception e) {
            // Wraps checked read errors so the method can be used inside a stream map.
            throw new IllegalStateException(e);
        }
    }
}
