/*
 * Shows an agent's status as a system-tray icon and opens a hand-styled, undecorated Swing dialog
 * as its menu when the icon is clicked. install creates the icon and attaches the mouse listener,
 * then showMenu builds the menu from header and item rows. Each row closes the menu and then
 * queues its action on the event thread: configuration, status and log windows here, and restart
 * or quit through AgentRuntime. setStatus updates the volatile status field, the tray image and
 * the tooltip, and the next menu header reads that field. The optional logo is loaded once into a
 * static field that the icon, header, dialog-icon and status-image helpers all share, with a
 * transparent or plain-circle fallback when it is absent.
 */
package com.calmera.smartprintagent.tray;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Icône de notification de l'agent avec un menu Swing stylisé
 * (cf. {@link #showMenu}) au style "carré arrondi + accent cyan".
 */
public class AgentTray {

    /**
     * Agent state shown by the icon colour and header label; STARTING is the initial value and is
     * handled by the default branch in statusLabel and setStatus.
     */
    public enum Status { STARTING, RUNNING, STOPPED }

    // Palette (accent bleu ciel / hover glacé).
    private static final Color PRIMARY       = new Color(0x03, 0x9B, 0xE5);
    /**
     * Used for the menu title, menu icons, the gradient start and the text of ghost buttons.
     */
    private static final Color PRIMARY_DARK  = new Color(0x02, 0x77, 0xBD);
    /**
     * Background of a hovered menu row and fill of a pressed ghost button.
     */
    private static final Color HOVER         = new Color(0xE1, 0xF5, 0xFE);
    private static final Color TEXT          = new Color(0x37, 0x47, 0x4F);
    /**
     * Outline of the menu, unchecked check boxes and ghost buttons, and the rule above the status
     * footer.
     */
    private static final Color BORDER        = new Color(0xB3, 0xE0, 0xF2);
    /**
     * Used for the quit row and for the stopped state, both in the tray image and in the status
     * badge.
     */
    private static final Color DANGER        = new Color(0xC6, 0x28, 0x28);

    /** Logo chargé depuis les ressources (null si absent). */
    private static final BufferedImage BASE_LOGO = loadLogo();

    /**
     * The only icon this instance adds to the tray; setStatus, notify and remove all act on it.
     */
    private final TrayIcon trayIcon;
    /**
     * Handed unchanged to the configuration dialog opened from the menu.
     */
    private final AgentConfigStore config;
    /**
     * Menu dialog currently open, or null; showMenu uses it to toggle, and every closing path
     * resets it to null when it still refers to the closed dialog.
     */
    private JDialog menu;
    /**
     * Volatile so that a value written by setStatus on any thread is seen when header builds the
     * next menu.
     */
    private volatile Status status = Status.STARTING;

    /**
     * Instances come only from install, so trayIcon is never null.
     */
    private AgentTray(TrayIcon trayIcon, AgentConfigStore config) {
        this.trayIcon = trayIcon;
        this.config = config;
    }

    /**
     * Returns null both when the platform has no system tray and when adding the icon fails, so
     * callers must check the result before calling setStatus, notify or remove.
     */
    public static AgentTray install(AgentConfigStore config) {
        if (!SystemTray.isSupported()) {
            System.err.println("[AgentTray] SystemTray non supporté sur cette plateforme.");
            return null;
        }
        // The icon starts with an orange dot and keeps it until setStatus is first called.
        TrayIcon icon = new TrayIcon(statusImage(Color.ORANGE), "Smart Print Agent");
        // Lets the tray scale the 32-pixel image from statusImage to its own slot size.
        icon.setImageAutoSize(true);
        AgentTray tray = new AgentTray(icon, config);
        // Pas de PopupMenu AWT : le menu est rendu en Swing.
        icon.addMouseListener(new MouseAdapter() {
            // Both press and release are watched because AWT reports the popup trigger on press on
            // some platforms and on release on others. The left button acts on press only, since
            // showMenu toggles and its release would close the menu just opened.
            @Override public void mousePressed(MouseEvent e)  { maybe(e); }
            @Override public void mouseReleased(MouseEvent e) { maybe(e); }
            private void maybe(MouseEvent e) {
                if (e.isPopupTrigger()
                        || (SwingUtilities.isLeftMouseButton(e) && e.getID() == MouseEvent.MOUSE_PRESSED)) {
                    // Screen coordinates are used because a tray icon is not a component that the
                    // dialog could be placed relative to.
                    SwingUtilities.invokeLater(() -> tray.showMenu(e.getXOnScreen(), e.getYOnScreen()));
                }
            }
        });
        try {
            // On AWTException the icon never appears in the tray and null is returned, just as
            // when the tray is unsupported.
            SystemTray.getSystemTray().add(icon);
            return tray;
        } catch (AWTException e) {
            System.err.println("[AgentTray] Ajout de l'icône impossible : " + e.getMessage());
            return null;
        }
    }

    /** Menu flottant Swing affiché près du clic sur l'icône tray. */
    private void showMenu(int screenX, int screenY) {
        // A click while the menu is visible closes it instead of opening a second one.
        if (menu != null && menu.isVisible()) {
            menu.dispose();
            menu = null;
            return;
        }
        // Fenêtre sans décoration positionnée près du clic, fermée à la perte de focus.
        // alwaysOnTop pour passer au-dessus de la barre des tâches.
        JDialog m = new JDialog((Frame) null);
        m.setUndecorated(true);
        m.setAlwaysOnTop(true);
        // Stored before the listeners below are added, because they compare this field with m to
        // know whether they may clear it.
        this.menu = m;

        JPanel content = new JPanel();
        content.setBackground(Color.WHITE);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // The outer border draws the 1-pixel rounded outline with 1-pixel insets, and the inner
        // empty border adds 6 pixels above the first row and below the last.
        content.setBorder(BorderFactory.createCompoundBorder(
                new RoundLineBorder(BORDER, 12),
                BorderFactory.createEmptyBorder(6, 0, 6, 0)));

        content.add(header());
        content.add(separator());
        // AgentRuntime::restart is passed to the configuration dialog as its second argument.
        content.add(item("Configuration…", gearIcon(PRIMARY_DARK), TEXT,
                () -> AgentConfigDialog.show(config, AgentRuntime::restart)));
        content.add(item("Statut…", infoIcon(PRIMARY_DARK), TEXT, AgentTray::showStatus));
        content.add(item("Journaux…", listIcon(PRIMARY_DARK), TEXT, AgentTray::showLogs));
        content.add(item("Redémarrer", refreshIcon(PRIMARY_DARK), TEXT, AgentRuntime::restart));
        content.add(separator());
        content.add(item("Quitter", powerIcon(DANGER), DANGER, AgentRuntime::quit));

        m.setContentPane(content);
        // pack runs first so the preferred size read next is the laid-out size used for
        // positioning.
        m.pack();
        Dimension size = m.getPreferredSize();
        // Place le menu au-dessus et à gauche du clic ; repli sur la position du clic si hors écran.
        int x = screenX - size.width + 12;
        int y = screenY - size.height - 6;
        if (x < 0) x = screenX;
        if (y < 0) y = screenY;
        m.setLocation(x, y);
        // Clicking anywhere outside the menu removes its focus and so closes it. The identity
        // check keeps a newer menu in the field when an older one loses focus late.
        m.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) {
                m.dispose();
                if (AgentTray.this.menu == m) AgentTray.this.menu = null;
            }
        });
        // Escape closes the menu whenever any component in the dialog has focus.
        m.getRootPane().registerKeyboardAction(
                e -> { m.dispose(); if (menu == m) menu = null; },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // toFront and requestFocus give the dialog focus, so that a later loss of focus can
        // trigger the close listener.
        m.setVisible(true);
        m.toFront();
        m.requestFocus();
    }

    /**
     * The maximum height of 1 stops the vertical BoxLayout from stretching the separator into a
     * tall gap.
     */
    private JComponent separator() {
        JSeparator s = new JSeparator();
        s.setForeground(new Color(0xEC, 0xEF, 0xF1));
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        return s;
    }

    private JComponent header() {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setOpaque(false);
        // The maximum size caps the header's height inside the vertical BoxLayout, while the
        // unbounded width lets it span the menu.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        p.setBorder(BorderFactory.createEmptyBorder(8, 12, 10, 16));

        // Without a logo, the transparent 28×28 image from blank still takes up the logo's space,
        // so the text stays in the same place.
        JLabel logo = new JLabel(new ImageIcon(
                (BASE_LOGO != null ? BASE_LOGO : blank()).getScaledInstance(28, 28, Image.SCALE_SMOOTH)));
        p.add(logo, BorderLayout.WEST);

        JPanel texts = new JPanel();
        texts.setOpaque(false);
        texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Smart Print Agent");
        title.setForeground(PRIMARY_DARK);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 13f));
        // The status is read once when the menu is built; an open menu does not follow later
        // setStatus calls.
        JLabel st = new JLabel(statusDot() + statusLabel());
        st.setForeground(new Color(0x78, 0x90, 0x9C));
        st.setFont(st.getFont().deriveFont(11.5f));
        texts.add(title);
        texts.add(Box.createVerticalStrut(1));
        texts.add(st);
        p.add(texts, BorderLayout.CENTER);
        return p;
    }

    private String statusDot() {
        // Pas d'indicateur textuel (chaîne vide).
        return "";
    }

    /**
     * Any value other than RUNNING or STOPPED, which in practice is STARTING, reads as starting.
     */
    private String statusLabel() {
        switch (status) {
            case RUNNING: return "En marche";
            case STOPPED: return "Arrêté";
            default:      return "Démarrage…";
        }
    }

    /**
     * Builds one clickable menu row of at most 38 pixels in height. The whole panel handles hover
     * and click, so the icon, label and padding are all live.
     */
    private JComponent item(String label, Icon icon, Color fg, Runnable action) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(true);
        row.setBackground(Color.WHITE);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        row.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 22));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel ic = new JLabel(icon);
        row.add(ic, BorderLayout.WEST);

        JLabel lbl = new JLabel(label);
        lbl.setForeground(fg);
        lbl.setFont(lbl.getFont().deriveFont(12.5f));
        lbl.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        row.add(lbl, BorderLayout.CENTER);

        row.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { row.setBackground(HOVER); }
            @Override public void mouseExited(MouseEvent e)  { row.setBackground(Color.WHITE); }
            @Override public void mouseClicked(MouseEvent e) {
                // Closes through the field rather than a captured dialog, so the row always closes
                // whichever menu is current, and does nothing when it is already null.
                if (menu != null) { menu.dispose(); menu = null; }
                // Laisse le menu se fermer avant d'ouvrir la fenêtre enfant.
                SwingUtilities.invokeLater(action);
            }
        });
        return row;
    }

    /** Met à jour l'icône selon l'état (couleur) et l'infobulle. */
    public void setStatus(Status s) {
        this.status = s;
        Color color; String tip;
        switch (s) {
            case RUNNING: color = new Color(46, 160, 67);  tip = "Smart Print Agent — en marche"; break;
            case STOPPED: color = DANGER;                  tip = "Smart Print Agent — arrêté"; break;
            default:      color = new Color(245, 158, 11); tip = "Smart Print Agent — démarrage…"; break;
        }
        trayIcon.setImage(statusImage(color));
        trayIcon.setToolTip(tip);
    }

    public void notify(String title, String message) {
        // Shows a platform balloon or notification of INFO type attached to the tray icon.
        trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
    }

    public void remove() {
        // Takes the icon out of the system tray; nothing in this class adds it back.
        SystemTray.getSystemTray().remove(trayIcon);
    }

    // ── Fenêtres de dialogue Swing ──────────────────────────────────────────

    /** Statut : en-tête dégradé avec logo + lignes d'état. */
    private static void showStatus() {
        AgentConfigStore c = AgentRuntime.config();
        boolean running = AgentRuntime.isRunning();
        JDialog d = new JDialog((Frame) null, "Smart Print Agent", true);
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        List<Image> icons = logoIcons();
        // The window keeps the platform's default icon when no logo was loaded.
        if (!icons.isEmpty()) d.setIconImages(icons);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        root.add(statusHeader(), BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setBackground(Color.WHITE);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(14, 20, 8, 20));
        // A missing or blank agent.id is shown as a dash by orDash.
        body.add(statusRow("Agent", orDash(c.get("agent.id")), null));
        body.add(Box.createVerticalStrut(4));
        body.add(new JSeparator());
        body.add(Box.createVerticalStrut(8));
        // The state is shown as a tinted badge, green when running and DANGER when stopped.
        body.add(statusRow("État", running ? "En marche" : "Arrêté",
                        running ? new Color(46, 160, 67) : DANGER));
        root.add(body, BorderLayout.CENTER);

        JButton close = roundedPrimary("Fermer");
        close.addActionListener(e -> d.dispose());
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        footer.setBackground(Color.WHITE);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER));
        footer.add(close);
        root.add(footer, BorderLayout.SOUTH);

        d.setContentPane(root);
        d.pack();
        // Keeps the height that pack computed but widens the dialog to at least 380 pixels.
        d.setMinimumSize(new Dimension(380, d.getHeight()));
        d.setLocationRelativeTo(null);
        d.setAlwaysOnTop(true);
        d.setVisible(true);
    }

    /** Bouton custom dessiné en arrondi (primary rempli). */
    private static JButton roundedPrimary(String text) {
        return roundedButton(text, Color.WHITE, PRIMARY, PRIMARY_DARK, null);
    }

    /** Bouton custom en "ghost" (texte bleu foncé, fond blanc, bordure claire). */
    private static JButton roundedGhost(String text) {
        return roundedButton(text, PRIMARY_DARK, Color.WHITE, HOVER, BORDER);
    }

    /**
     * Turning off the content fill, the painted border and the focus ring leaves only the custom
     * rounded shape plus the text. A null border gives a filled button with no outline. The armed
     * colour shows while the button is pressed with the mouse still over it.
     */
    private static JButton roundedButton(String text, Color fg, Color fill, Color armed, Color border) {
        JButton b = new JButton(text);
        b.setForeground(fg);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 13f));
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setOpaque(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setBorder(BorderFactory.createEmptyBorder(9, 18, 9, 18));
        b.setUI(new BasicButtonUI() {
            @Override public void paint(Graphics g, JComponent comp) {
                // Draws on a copy of the graphics so the antialiasing hint and colour do not leak
                // into super.paint, which draws the text on top afterwards.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                AbstractButton button = (AbstractButton) comp;
                g2.setColor(button.getModel().isArmed() ? armed : fill);
                g2.fillRoundRect(0, 0, comp.getWidth(), comp.getHeight(), 12, 12);
                if (border != null) {
                    g2.setColor(border);
                    // Width and height are reduced by 1 so the 1-pixel outline stays inside the
                    // component bounds.
                    g2.drawRoundRect(0, 0, comp.getWidth() - 1, comp.getHeight() - 1, 12, 12);
                }
                g2.dispose();
                super.paint(g, comp);
            }
        });
        return b;
    }

    /** Case à cocher restylée : carrée arrondie, accent cyan quand cochée. */
    private static JCheckBox prettyCheckbox(String text, boolean selected) {
        JCheckBox cb = new JCheckBox(text, selected);
        cb.setOpaque(false);
        cb.setForeground(TEXT);
        cb.setFont(cb.getFont().deriveFont(12.5f));
        cb.setFocusPainted(false);
        cb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cb.setIconTextGap(8);
        cb.setIcon(checkIcon(false));
        cb.setSelectedIcon(checkIcon(true));
        cb.setRolloverIcon(checkIcon(false));
        cb.setRolloverSelectedIcon(checkIcon(true));
        return cb;
    }

    /**
     * Draws an 18×18 box that is either filled with PRIMARY and a white tick, or white with a
     * BORDER outline.
     */
    private static Icon checkIcon(boolean checked) {
        return new Icon() {
            @Override public int getIconWidth() { return 18; }
            @Override public int getIconHeight() { return 18; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int s = 18;
                if (checked) {
                    g2.setColor(PRIMARY);
                    g2.fillRoundRect(x, y, s, s, 6, 6);
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // The tick runs from (4, 9) down to (8, 13) and up to (14, 5), relative to the
                    // icon origin.
                    g2.drawPolyline(new int[]{x + 4, x + 8, x + 14}, new int[]{y + 9, y + 13, y + 5}, 3);
                } else {
                    g2.setColor(Color.WHITE);
                    g2.fillRoundRect(x, y, s, s, 6, 6);
                    g2.setColor(BORDER);
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawRoundRect(x, y, s - 1, s - 1, 6, 6);
                }
                g2.dispose();
            }
        };
    }

    /** Journaux en temps réel : fenêtre Swing, actualisation auto, bouton Rafraîchir. */
    private static void showLogs() {
        File logFile = resolveLogFile();
        JDialog d = new JDialog((Frame) null, "Journaux — Smart Print Agent", false);
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        List<Image> icons = logoIcons();
        if (!icons.isEmpty()) d.setIconImages(icons);

        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setLineWrap(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        area.setBackground(new Color(0x1E, 0x1E, 0x1E));
        area.setForeground(new Color(0xE0, 0xE0, 0xE0));
        area.setMargin(new Insets(8, 10, 8, 10));
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(900, 460));

        JLabel path = new JLabel(logFile.getAbsolutePath());
        path.setForeground(TEXT);
        path.setBorder(BorderFactory.createEmptyBorder(8, 12, 4, 12));

        Runnable reload = () -> {
            area.setText(tailLog(logFile, 200_000L));
            // Moving the caret to the end scrolls the view to the newest line.
            area.setCaretPosition(area.getDocument().getLength());
        };

        JCheckBox auto = prettyCheckbox("Actualisation auto", true);
        // The Swing timer fires on the event thread every 2000 ms. The check box is read on each
        // tick, so unchecking it pauses the reloads without stopping the timer.
        Timer timer = new Timer(2000, e -> { if (auto.isSelected()) reload.run(); });
        JButton refresh = roundedGhost("Rafraîchir");
        refresh.addActionListener(e -> reload.run());
        JButton openDir = roundedGhost("Ouvrir le dossier");
        // The folder opens only when the log file has an existing parent directory and Desktop is
        // supported; any failure is ignored without feedback.
        openDir.addActionListener(e -> {
            try {
                File dir = logFile.getParentFile();
                if (dir != null && dir.isDirectory() && Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(dir);
                }
            } catch (Exception ignore) { }
        });
        JButton close = roundedPrimary("Fermer");
        close.addActionListener(e -> d.dispose());

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        toolbar.setBackground(Color.WHITE);
        toolbar.add(refresh);
        toolbar.add(openDir);
        toolbar.add(auto);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        footer.setBackground(Color.WHITE);
        footer.add(close);

        // Bande d'info + toolbar dans un même en-tête.
        JPanel top = new JPanel(new BorderLayout());
        top.setBackground(Color.WHITE);
        top.add(path, BorderLayout.NORTH);
        top.add(toolbar, BorderLayout.CENTER);

        JPanel root = new JPanel(new BorderLayout());
        root.add(top, BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(footer, BorderLayout.SOUTH);

        // windowClosed fires after dispose, whether from the close box or the close button, and
        // stopping the timer there ends the periodic reloads.
        d.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { timer.stop(); }
        });

        d.setContentPane(root);
        d.pack();
        d.setLocationRelativeTo(null);
        d.setVisible(true);
        // The first load happens right away; the timer's first tick follows 2 seconds later.
        reload.run();
        timer.start();
    }

    /**
     * Résout le fichier de journal de l'agent.
     *
     * <p>Priorité :
     *   <ol>
     *     <li>{@code %USERPROFILE%/SmartPrintAgent/logs/smart_print_agent.log}</li>
     *     <li>{@code logs/smart_print_agent.log} relatif au dossier courant, puis sous {@code user.dir}</li>
     *     <li>idem à côté de l'emplacement du code, puis dans son dossier parent</li>
     *   </ol>
     *
     * <p>Si aucun candidat n'existe, on retourne le premier (l'utilisateur voit
     * "fichier introuvable" avec le chemin visé).
     */
    private static File resolveLogFile() {
        // Order in this list is priority, since the loop below returns the first candidate that
        // exists.
        List<File> candidates = new ArrayList<>();

        // 1) %USERPROFILE%\SmartPrintAgent\logs
        String userHome = System.getenv("USERPROFILE");
        // An unset or blank USERPROFILE skips this candidate, so the relative path then becomes
        // the fallback returned by get(0).
        if (userHome != null && !userHome.isBlank()) {
            candidates.add(new File(userHome, "SmartPrintAgent/logs/smart_print_agent.log"));
        }

        // 2) logs/ relatif au dossier courant et à user.dir
        candidates.add(new File("logs/smart_print_agent.log"));
        // A relative File resolves against user.dir, so this candidate usually names the same file
        // as the previous one; the duplicate only costs an extra check.
        String userDir = System.getProperty("user.dir");
        if (userDir != null) candidates.add(new File(userDir, "logs/smart_print_agent.log"));

        // 3) Location du jar/exe lui-même.
        try {
            // For a jar the location is the jar file, so its folder is used; for a class directory
            // the location is used as is. Failures such as a null code source or a bad URI are
            // caught, leaving only the earlier candidates.
            File loc = new File(AgentTray.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File base = loc.isFile() ? loc.getParentFile() : loc;
            if (base != null) {
                candidates.add(new File(base, "logs/smart_print_agent.log"));
                if (base.getParentFile() != null) {
                    candidates.add(new File(base.getParentFile(), "logs/smart_print_agent.log"));
                }
            }
        } catch (Exception ignore) { }

        // isFile rejects directories and paths that do not exist.
        for (File f : candidates) if (f.isFile()) return f;
        // Never empty, because the relative candidate is always added.
        return candidates.get(0);
    }

    /**
     * Always returns text and never throws; a missing file or a read error becomes a message in
     * the log area. Example: with len = 250,000 and maxBytes = 200,000, start = 50,000, so 200,000
     * bytes are read. The cast to int is within range because len − start ≤ maxBytes.
     */
    private static String tailLog(File file, long maxBytes) {
        if (file == null || !file.isFile()) {
            return "Fichier de journal introuvable :\n" + (file != null ? file.getAbsolutePath() : "-")
                    + "\n\nLes lignes apparaîtront dès que l'agent en aura écrites.";
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long len = raf.length();
            long start = Math.max(0, len - maxBytes);
            raf.seek(start);
            byte[] buf = new byte[(int) (len - start)];
            raf.readFully(buf);
            String text = new String(buf, StandardCharsets.UTF_8);
            // Starting mid-file may cut a line or a multi-byte UTF-8 character, so text up to and
            // including the first newline is dropped. When the tail has no newline at all, it is
            // kept whole.
            if (start > 0) {
                // Aligne sur la ligne complète suivante.
                int nl = text.indexOf('\n');
                if (nl >= 0 && nl + 1 <= text.length()) text = text.substring(nl + 1);
                text = "… (début tronqué — dernières lignes) …\n" + text;
            }
            return text;
        } catch (Exception e) {
            return "Impossible de lire le journal : " + e.getMessage();
        }
    }

    // ── En-tête "carte" stylée (dégradé cyan) ──

    private static JComponent statusHeader() {
        // paintComponent fills the whole panel with a diagonal gradient from PRIMARY_DARK at the
        // top left to PRIMARY at the bottom right, instead of painting a background, and the child
        // labels are drawn on top of it.
        JPanel header = new JPanel(new BorderLayout(12, 0)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setPaint(new GradientPaint(0, 0, PRIMARY_DARK, getWidth(), getHeight(), PRIMARY));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        header.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
        JLabel logo = new JLabel(new ImageIcon(
                (BASE_LOGO != null ? BASE_LOGO : blank()).getScaledInstance(38, 38, Image.SCALE_SMOOTH)));
        header.add(logo, BorderLayout.WEST);
        JLabel title = new JLabel("Statut de l'agent");
        title.setForeground(Color.WHITE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
        header.add(title, BorderLayout.CENTER);
        return header;
    }

    /** Ligne "label   valeur" alignée à droite (+ pastille colorée optionnelle). */
    private static JComponent statusRow(String label, String value, Color badge) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        // Left alignment matches the row with the separator in the body's vertical BoxLayout, so
        // that BoxLayout does not offset components with different alignments.
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel l = new JLabel(label);
        l.setForeground(new Color(0x78, 0x90, 0x9C));
        l.setFont(l.getFont().deriveFont(12.5f));
        row.add(l, BorderLayout.WEST);
        if (badge != null) {
            JLabel v = new JLabel(value);
            v.setOpaque(true);
            // Alpha 28 of 255 makes the pill background a light tint of the badge colour.
            v.setBackground(new Color(badge.getRed(), badge.getGreen(), badge.getBlue(), 28));
            v.setForeground(badge);
            v.setFont(v.getFont().deriveFont(Font.BOLD, 12f));
            v.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
            // The right-aligned FlowLayout wrapper keeps the pill at its preferred size instead of
            // letting BorderLayout.CENTER stretch it across the row.
            JPanel wrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            wrap.setOpaque(false);
            wrap.add(v);
            row.add(wrap, BorderLayout.CENTER);
        } else {
            JLabel v = new JLabel(value);
            v.setForeground(TEXT);
            v.setFont(v.getFont().deriveFont(Font.BOLD, 12.5f));
            v.setHorizontalAlignment(SwingConstants.RIGHT);
            row.add(v, BorderLayout.CENTER);
        }
        return row;
    }

    /**
     * Gives six scaled copies of the logo so the platform can pick a size for the title bar and
     * the task switcher; the list is empty when there is no logo.
     */
    private static List<Image> logoIcons() {
        List<Image> icons = new ArrayList<>();
        if (BASE_LOGO != null) {
            for (int size : new int[]{16, 20, 24, 32, 48, 64}) {
                icons.add(BASE_LOGO.getScaledInstance(size, size, Image.SCALE_SMOOTH));
            }
        }
        return icons;
    }

    /**
     * Null or blank values are shown as an em dash.
     */
    private static String orDash(String v) { return (v == null || v.isBlank()) ? "—" : v; }

    // ── Outils icônes vectorielles (Java2D) ────────────────────────────────
    private static BufferedImage canvas() {
        // Transparent 18×18 canvas shared by all menu icons.
        return new BufferedImage(18, 18, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Sets up antialiasing, the colour and a 1.7-pixel round-capped stroke for each icon; the
     * caller disposes the graphics.
     */
    private static Graphics2D prep(BufferedImage img, Color c) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return g;
    }

    /**
     * Draws eight spokes 45° apart, from radius 5 to radius 8 around (9, 9), plus a ring of radius
     * 5 and a hub of radius 2. Example: for i = 2, a = π/2, so the spoke runs from (9, 14) to (9,
     * 17). The int casts truncate the coordinates.
     */
    private static Icon gearIcon(Color c) {
        BufferedImage img = canvas();
        Graphics2D g = prep(img, c);
        int cx = 9, cy = 9;
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 4 * i;
            int x1 = (int) (cx + Math.cos(a) * 5),  y1 = (int) (cy + Math.sin(a) * 5);
            int x2 = (int) (cx + Math.cos(a) * 8),  y2 = (int) (cy + Math.sin(a) * 8);
            g.drawLine(x1, y1, x2, y2);
        }
        g.draw(new Ellipse2D.Double(cx - 5, cy - 5, 10, 10));
        g.fill(new Ellipse2D.Double(cx - 2, cy - 2, 4, 4));
        g.dispose();
        return new ImageIcon(img);
    }

    private static Icon infoIcon(Color c) {
        BufferedImage img = canvas();
        Graphics2D g = prep(img, c);
        // A circle 14 pixels across, with a dot and a short bar inside for the "i".
        g.draw(new Ellipse2D.Double(2, 2, 14, 14));
        g.fillOval(8, 5, 2, 2);
        g.fillRect(8, 8, 2, 5);
        g.dispose();
        return new ImageIcon(img);
    }

    private static Icon refreshIcon(Color c) {
        BufferedImage img = canvas();
        Graphics2D g = prep(img, c);
        // Arc + flèche triangulaire.
        g.draw(new Arc2D.Double(3, 3, 12, 12, 60, 250, Arc2D.OPEN));
        g.fillPolygon(new int[]{12, 16, 12}, new int[]{2, 5, 8}, 3);
        g.dispose();
        return new ImageIcon(img);
    }

    private static Icon listIcon(Color c) {
        BufferedImage img = canvas();
        Graphics2D g = prep(img, c);
        // Three 2-pixel bars 4 pixels apart; the last one is shorter.
        g.fillRect(3, 4, 12, 2);
        g.fillRect(3, 8, 12, 2);
        g.fillRect(3, 12, 8, 2);
        g.dispose();
        return new ImageIcon(img);
    }

    private static Icon powerIcon(Color c) {
        BufferedImage img = canvas();
        Graphics2D g = prep(img, c);
        // Arc ouvert (quasi 360° réduit pour l'encoche haute) + ligne verticale.
        g.draw(new Arc2D.Double(3, 4, 12, 12, 70, 320, Arc2D.OPEN));
        g.drawLine(9, 2, 9, 9);
        g.dispose();
        return new ImageIcon(img);
    }

    /** Image vide de secours si le logo est absent (évite les NPE). */
    private static BufferedImage blank() {
        return new BufferedImage(28, 28, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Runs once, during class initialisation, through the BASE_LOGO initializer. A missing
     * resource, a read error or a format ImageIO cannot decode all give null.
     */
    private static BufferedImage loadLogo() {
        try (InputStream in = AgentTray.class.getResourceAsStream("/tray/agent-icon.png")) {
            return in != null ? ImageIO.read(in) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Logo + pastille de statut colorée (rond) en bas-droite. Sans logo → rond plein (repli). */
    private static Image statusImage(Color color) {
        // With a logo, the logo is drawn at 32×32 and a 12-pixel dot is placed at (20, 20) on a
        // 14-pixel white disc at (19, 19), which sets it apart from the logo. Without a logo, a
        // 28-pixel circle in the status colour fills the image.
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        if (BASE_LOGO != null) {
            g.drawImage(BASE_LOGO, 0, 0, size, size, null);
            int d = 12;
            int x = size - d, y = size - d;
            g.setColor(Color.WHITE);
            g.fillOval(x - 1, y - 1, d + 2, d + 2);
            g.setColor(color);
            g.fillOval(x, y, d, d);
        } else {
            g.setColor(color);
            g.fillOval(2, 2, size - 4, size - 4);
            g.setColor(new Color(255, 255, 255, 160));
            // Size − 5 = 27 keeps the translucent outline inside the filled circle's edge.
            g.drawOval(2, 2, size - 5, size - 5);
        }
        g.dispose();
        return img;
    }

    /** Bordure arrondie en 1px (utilisée pour le popup du menu). */
    private static final class RoundLineBorder extends AbstractBorder {
        private final Color color; private final int radius;
        RoundLineBorder(Color color, int radius) { this.color = color; this.radius = radius; }
        @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // drawRoundRect covers width + 1 and height + 1 pixels, hence the − 1 to stay inside
            // the border area.
            g2.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
            g2.dispose();
        }
        @Override public Insets getBorderInsets(Component c) { return new Insets(1, 1, 1, 1); }
    }
}
