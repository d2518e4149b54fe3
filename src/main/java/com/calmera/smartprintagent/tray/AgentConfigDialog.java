/*
 * Builds and shows a modal Swing form for editing the agent settings held in an AgentConfigStore,
 * with one text field per entry of AgentConfigStore.FIELDS. Secret keys get masked fields, and
 * advanced keys go into a second grid that stays hidden until Alt+M toggles it. Fields are filled
 * from store.get, kept in a key-ordered map, and read back only when the save button fires. Saving
 * sets every value in the store, writes the file, applies the Windows autostart choice, closes the
 * dialog and then runs the callback; cancelling only disposes it.
 */
package com.calmera.smartprintagent.tray;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.AbstractBorder;

/**
 * Formulaire des paramètres de l'agent. Ouvert au 1er lancement si la
 * configuration est incomplète. « Enregistrer et redémarrer » écrit
 * config.properties puis relance le moteur.
 */
public class AgentConfigDialog {

    /**
     * Palette shared by the header gradient, the field borders and text, both buttons and the
     * painted checkbox icons.
     */
    private static final Color PRIMARY = new Color(0x03, 0x9B, 0xE5);
    private static final Color PRIMARY_DARK = new Color(0x02, 0x77, 0xBD);
    private static final Color BG = new Color(0xF5, 0xFA, 0xFD);
    private static final Color FIELD_BORDER = new Color(0xB3, 0xE0, 0xF2);
    private static final Color LABEL = new Color(0x37, 0x47, 0x4F);
    private static final Color MUTED = new Color(0x78, 0x90, 0x9C);

    /**
     * The dialog is modal, so this call blocks its caller until the dialog is disposed. Cancel and
     * window close leave the store untouched, and onSaved may be null.
     */
    public static void show(AgentConfigStore store, Runnable onSaved) {
        // There is no owner frame, so the dialog is centred on screen later by
        // setLocationRelativeTo(null).
        JDialog dialog = new JDialog((Frame) null, "Smart Print Agent", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The list is empty when the logo resource is missing or unreadable, and then the
        // platform's default window icon stays.
        List<Image> icons = logoIcons();
        if (!icons.isEmpty()) {
            dialog.setIconImages(icons);
        }

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG);
        root.add(buildHeader(), BorderLayout.NORTH);

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(BG);
        form.setBorder(BorderFactory.createEmptyBorder(18, 22, 6, 22));

        // Champs de base (toujours visibles) en 2 colonnes ; avancés masqués.
        Map<String, JTextField> inputs = new LinkedHashMap<>();
        // Both grids have two columns and add rows as needed; with the current keys the base grid
        // gets agent.id and server.port (one row), and the advanced grid gets the other nine (five
        // rows, the last half full).
        JPanel baseGrid = twoColGrid();
        JPanel advanced = twoColGrid();
        advanced.setVisible(false);
        // FIELDS is a LinkedHashMap, so fields appear in its insertion order; inputs is also
        // linked, so saving walks the same order.
        for (Map.Entry<String, String> field : AgentConfigStore.FIELDS.entrySet()) {
            String key = field.getKey();
            // isSecret matches "password", "key" or "secret" in the lower-cased key, so for
            // example agent.print.masterKey gets a masked field. The value shown is whatever
            // loadOrCreate left in the store, already passed through decryption.
            JTextField input = AgentConfigStore.isSecret(key)
                    ? new JPasswordField(store.get(key), 20) : new JTextField(store.get(key), 20);
            styleField(input);
            inputs.put(key, input);
            // The label text is the display string stored as the FIELDS value for this key.
            JComponent group = fieldGroup(field.getValue(), input);
            (AgentConfigStore.isAdvanced(key) ? advanced : baseGrid).add(group);
        }
        form.add(baseGrid);

        // Démarrage auto (Windows uniquement)
        form.add(Box.createVerticalStrut(14));
        // The checkbox starts from the current autostart state and is still built on other
        // systems, only hidden, so the save handler checks isWindows again before applying it.
        JCheckBox autostart = new JCheckBox("Démarrer automatiquement avec Windows",
                WindowsAutostart.isEnabled());
        styleCheckbox(autostart);
        autostart.setVisible(WindowsAutostart.isWindows());
        autostart.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(autostart);

        // Avancé : ajouté dans le flux mais caché (révélé par Alt+M)
        form.add(Box.createVerticalStrut(6));
        // The advanced grid sits after the checkbox, so revealing it adds rows below the checkbox
        // rather than below the base fields.
        form.add(advanced);

        root.add(form, BorderLayout.CENTER);

        JButton cancel = flatButton("Annuler", MUTED);
        cancel.addActionListener(e -> dialog.dispose());
        JButton save = primaryButton("Enregistrer et redémarrer");
        // Every input is written back, hidden advanced ones included, so untouched values
        // round-trip unchanged; store.set trims each one. On a failed save the dialog stays open,
        // and neither autostart nor the callback runs. The dialog is disposed before onSaved runs,
        // on the event thread.
        save.addActionListener(e -> {
            for (Map.Entry<String, JTextField> in : inputs.entrySet()) {
                store.set(in.getKey(), readValue(in.getValue()));
            }
            // save returns false when creating the directory or writing the file throws an
            // IOException.
            if (!store.save()) {
                JOptionPane.showMessageDialog(dialog, "Sauvegarde de la configuration impossible.",
                        "Smart Print Agent", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (WindowsAutostart.isWindows()) {
                WindowsAutostart.apply(autostart.isSelected());
            }
            dialog.dispose();
            if (onSaved != null) onSaved.run();
        });
        // Right-aligned flow with cancel added first, so the primary save button ends up
        // rightmost.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 12));
        buttons.setBackground(BG);
        buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, FIELD_BORDER));
        buttons.add(cancel);
        buttons.add(save);
        root.add(buttons, BorderLayout.SOUTH);

        // Alt+M : afficher / masquer les paramètres avancés
        root.registerKeyboardAction(e -> {
            advanced.setVisible(!advanced.isVisible());
            dialog.pack();
            dialog.setMinimumSize(new Dimension(560, dialog.getHeight()));
        }, KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.setContentPane(root);
        // setMinimumSize enlarges a smaller window, so a packed size of 480x300 becomes 560x300
        // and the height always follows the packed content.
        dialog.pack();
        dialog.setMinimumSize(new Dimension(560, dialog.getHeight()));
        dialog.setLocationRelativeTo(null);
        // Keeps the form above other windows, since it can open by itself on first launch with no
        // main window behind it.
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    // ----------------------------------------------------------------- header
    private static JComponent buildHeader() {
        // The panel paints its own diagonal gradient from PRIMARY_DARK at the top left to PRIMARY
        // at the bottom right over its full size. It skips super so no default background is
        // drawn, and it paints on a copy of the graphics so the paint setting does not leak to
        // children.
        JPanel header = new JPanel(new BorderLayout(14, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setPaint(new GradientPaint(0, 0, PRIMARY_DARK, getWidth(), getHeight(), PRIMARY));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        header.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));

        // If the logo cannot be loaded, scaledLogo returns a blank transparent 46x46 image, so the
        // header keeps its layout.
        JLabel logo = new JLabel(scaledLogo(46));
        header.add(logo, BorderLayout.WEST);

        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Smart Print Agent");
        title.setForeground(Color.WHITE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel subtitle = new JLabel("Configuration de l'agent");
        subtitle.setForeground(new Color(0xFF, 0xFF, 0xFF, 200));
        subtitle.setFont(subtitle.getFont().deriveFont(12.5f));
        subtitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Glue above and below centres the title and subtitle vertically within the header height,
        // which the 46-pixel logo mostly sets.
        titles.add(Box.createVerticalGlue());
        titles.add(title);
        titles.add(Box.createVerticalStrut(2));
        titles.add(subtitle);
        titles.add(Box.createVerticalGlue());
        header.add(titles, BorderLayout.CENTER);
        return header;
    }

    // ---------------------------------------------------------------- fields
    private static JPanel twoColGrid() {
        // The form's vertical BoxLayout would stretch a grid to fill spare height. Capping the
        // maximum height at the preferred height keeps rows compact, while the unbounded width
        // lets the grid span the form.
        JPanel g = new JPanel(new GridLayout(0, 2, 16, 12)) {
            @Override public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        g.setOpaque(false);
        g.setAlignmentX(Component.LEFT_ALIGNMENT);
        return g;
    }

    /**
     * Stacks a bold label above the field; the 40-pixel maximum height stops BoxLayout from
     * stretching the field vertically.
     */
    private static JComponent fieldGroup(String label, JComponent field) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel l = new JLabel(label);
        l.setForeground(LABEL);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 12.5f));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        p.add(l);
        p.add(Box.createVerticalStrut(5));
        p.add(field);
        return p;
    }

    /**
     * The outer rounded line adds a 1-pixel inset and the inner empty border adds 9/11, so the
     * text sits 10 pixels from the top and bottom and 12 from the sides.
     */
    private static void styleField(JTextField f) {
        f.setBackground(Color.WHITE);
        f.setForeground(LABEL);
        f.setCaretColor(PRIMARY_DARK);
        f.setFont(f.getFont().deriveFont(13f));
        f.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(FIELD_BORDER, 10),
                BorderFactory.createEmptyBorder(9, 11, 9, 11)));
    }

    /**
     * The same custom icons are used for the normal and rollover states, so hovering does not
     * change the look; they replace the look-and-feel's own box.
     */
    private static void styleCheckbox(JCheckBox cb) {
        cb.setOpaque(false);
        cb.setForeground(LABEL);
        cb.setFont(cb.getFont().deriveFont(12.5f));
        cb.setFocusPainted(false);
        cb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cb.setIconTextGap(8);
        cb.setIcon(checkIcon(false));
        cb.setSelectedIcon(checkIcon(true));
        cb.setRolloverIcon(checkIcon(false));
        cb.setRolloverSelectedIcon(checkIcon(true));
    }

    /**
     * Paints an 18x18 box. When checked, it fills a rounded square and draws a white tick through
     * (4,9), (8,13) and (14,5) relative to the icon origin. When unchecked, it fills white and
     * outlines at 17x17, so the stroke stays inside the 18-pixel area.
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
                    g2.drawPolyline(new int[]{x + 4, x + 8, x + 14}, new int[]{y + 9, y + 13, y + 5}, 3);
                } else {
                    g2.setColor(Color.WHITE);
                    g2.fillRoundRect(x, y, s, s, 6, 6);
                    g2.setColor(FIELD_BORDER);
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawRoundRect(x, y, s - 1, s - 1, 6, 6);
                }
                g2.dispose();
            }
        };
    }

    private static JButton primaryButton(String text) {
        // contentAreaFilled is false, so the look-and-feel does not fill a rectangle. This
        // override paints the rounded background first, darker while the button is armed
        // (pressed), and then lets super draw the white text on top.
        JButton b = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getModel().isArmed() ? PRIMARY_DARK : PRIMARY);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        b.setForeground(Color.WHITE);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 13f));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * A text-only button with no fill and no border, used for the secondary Cancel action.
     */
    private static JButton flatButton(String text, Color fg) {
        JButton b = new JButton(text);
        b.setForeground(fg);
        b.setFont(b.getFont().deriveFont(13f));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * Password fields are read through getPassword because they are also JTextFields; other fields
     * use getText.
     */
    private static String readValue(JTextField f) {
        if (f instanceof JPasswordField) {
            return new String(((JPasswordField) f).getPassword());
        }
        return f.getText();
    }

    // ------------------------------------------------------------------ logo
    private static List<Image> logoIcons() {
        List<Image> icons = new ArrayList<>();
        try (InputStream in = AgentConfigDialog.class.getResourceAsStream("/tray/agent-icon.png")) {
            if (in != null) {
                BufferedImage img = ImageIO.read(in);
                for (int size : new int[]{16, 20, 24, 32, 48, 64}) {
                    icons.add(img.getScaledInstance(size, size, Image.SCALE_SMOOTH));
                }
            }
        } catch (Exception ignored) {
        }
        return icons;
    }

    /**
     * Reads the resource again on each call; on any failure it returns a transparent ARGB image of
     * the requested size.
     */
    private static ImageIcon scaledLogo(int size) {
        try (InputStream in = AgentConfigDialog.class.getResourceAsStream("/tray/agent-icon.png")) {
            if (in != null) {
                BufferedImage img = ImageIO.read(in);
                return new ImageIcon(img.getScaledInstance(size, size, Image.SCALE_SMOOTH));
            }
        } catch (Exception ignored) {
        }
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }

    /** Bordure arrondie pour les champs de saisie. */
    private static final class RoundBorder extends AbstractBorder {
        private final Color color;
        private final int radius;

        RoundBorder(Color color, int radius) {
            this.color = color;
            this.radius = radius;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
            g2.dispose();
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(1, 1, 1, 1);
        }
    }
}
