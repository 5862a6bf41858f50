package br.com.jalravia.dfeconverter.view.components.ui;

import com.formdev.flatlaf.ui.FlatUIUtils;
import com.formdev.flatlaf.util.Animator;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps at most one overlay per identifier. The global overlay uses a fixed key, and parent
 * overlays are keyed by window title, so a second parent with the same title is refused while the
 * first is registered.
 */
public final class DialogLayerUtil {

    private static final Logger log = LoggerFactory.getLogger(DialogLayerUtil.class);

    /**
     * Entries are removed only when a close animation finishes. Until then, registering the same
     * identifier again only logs a warning.
     */
    private static final Map<String, PanelDarkBackground> DARK_BACKGROUNDS = new HashMap<>();
    private static final Map<String, BufferedImage> BACKGROUND_IMAGES = new HashMap<>();
    /**
     * Opening animates opacity from 0 to 0.5 over 120 ms, and closing goes back over 40 ms. For
     * example, fraction 0.5 gives opacity 0.25.
     */
    private static final float MAX_OPACITY = 0.5f;
    private static final int ANIMATION_DURATION_OPEN = 120;
    private static final int ANIMATION_DURATION_CLOSE = 40;

    /**
     * Registra um overlay global para um diálogo sem parent.
     *
     * @param dialog A instância do JDialog.
     */
    public static void registrar(JDialog dialog) {
        registrar(null, dialog);
    }

    /**
     * Registra um overlay para qualquer diálogo, com ou sem parent.
     *
     * @param parent A janela parent, pode ser null.
     * @param dialog A instância do JDialog.
     */
    public static void registrar(Window parent, JDialog dialog) {
        if (parent == null) {
            registrarGlobalOverlay(dialog);
        } else {
            registrarParentOverlay(parent, dialog);
        }
    }

    /**
     * Registra um overlay global quando o diálogo não possui parent.
     */
    private static void registrarGlobalOverlay(JDialog dialog) {
        // Usamos um identificador estático para o overlay global
        String identifier = "GlobalOverlay";

        // A duplicate registration adds no listener to this dialog, so its opening and closing do
        // not drive any overlay.
        if (DARK_BACKGROUNDS.containsKey(identifier)) {
            log.warn("Global overlay já está registrado.");
            return;
        }

        // Cria uma janela JWindow para servir como overlay global
        JWindow overlayWindow = createOverlayWindow();

        // Cria o painel escuro para o overlay
        PanelDarkBackground darkBackground = new PanelDarkBackground();
        // The window is sized before this call, so its screen size is known here. The content pane
        // has a null layout, so these bounds are the only sizing the panel gets.
        darkBackground.setBounds(0, 0, overlayWindow.getWidth(), overlayWindow.getHeight());
        // Stays invisible from registration until the dialog opens. The overlay window itself is
        // already shown.
        darkBackground.setOpacity(0f);
        overlayWindow.getContentPane().add(darkBackground);

        // Armazena o overlay global
        DARK_BACKGROUNDS.put(identifier, darkBackground);

        // Cria o animator para abertura
        Animator openAnimator = createOpenAnimator(darkBackground, identifier, overlayWindow.getLayeredPane());

        // Adiciona um WindowListener para gerenciar a exibição do overlay
        dialog.addWindowListener(new DialogWindowListener(identifier, openAnimator, null, dialog));
    }

    /**
     * Registra um overlay para um diálogo com parent.
     */
    private static void registrarParentOverlay(Window parent, JDialog dialog) {
        String identifier = getWindowIdentifier(parent);

        if (DARK_BACKGROUNDS.containsKey(identifier)) {
            log.warn("Overlay para '{}' já está registrado.", identifier);
            return;
        }

        // Checked before anything is stored, so a failure leaves both maps untouched.
        JLayeredPane layeredPane = getLayeredPane(parent);
        if (layeredPane == null) {
            log.error("LayeredPane não encontrado para o parent '{}'.", identifier);
            return;
        }

        // Captura uma snapshot do parent para servir de fundo
        BufferedImage backgroundImage = createSnapshot(parent);
        BACKGROUND_IMAGES.put(identifier, backgroundImage);

        // Cria o painel escuro para o parent
        PanelDarkBackground darkBackground = new PanelDarkBackground(backgroundImage);
        // Sized once to the parent's outer size and never resized later.
        darkBackground.setBounds(0, 0, parent.getWidth(), parent.getHeight());

        // Armazena o overlay do parent
        DARK_BACKGROUNDS.put(identifier, darkBackground);

        // Adiciona o overlay ao layeredPane do parent
        layeredPane.add(darkBackground, JLayeredPane.MODAL_LAYER);

        // Cria o animator para abertura
        Animator openAnimator = createOpenAnimator(darkBackground, identifier, layeredPane);

        // Adiciona um WindowListener para gerenciar a exibição do overlay
        dialog.addWindowListener(new DialogWindowListener(identifier, openAnimator, parent, dialog));
    }

    /**
     * Cria uma JWindow para servir como o layer.
     */
    private static JWindow createOverlayWindow() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        Rectangle screenBounds = gd.getDefaultConfiguration().getBounds();

        // Covers only the default screen. The background alpha of 0 keeps the window see-through,
        // and it is shown immediately.
        JWindow overlayWindow = new JWindow();
        overlayWindow.setBounds(screenBounds);
        overlayWindow.setBackground(new Color(0, 0, 0, 0));
        overlayWindow.setLayout(null);
        overlayWindow.setVisible(true);

        return overlayWindow;
    }

    /**
     * Cria o Animator para abertura do overlay.
     */
    private static Animator createOpenAnimator(PanelDarkBackground darkBackground, String identifier, JLayeredPane layeredPane) {
        return new Animator(ANIMATION_DURATION_OPEN, fraction -> {
            darkBackground.setOpacity(fraction * MAX_OPACITY);
            layeredPane.repaint();
        });
    }


    /**
     * Obtém o JLayeredPane associado a um Window.
     */
    private static JLayeredPane getLayeredPane(Window window) {
        if (window instanceof JFrame) {
            return ((JFrame) window).getLayeredPane();
        } else if (window instanceof JDialog) {
            return ((JDialog) window).getLayeredPane();
        }
        log.error("Tipo de parent não suportado: {}", window.getClass().getName());
        return null;
    }

    /**
     * Cria uma snapshot ignorando bordas e inserções.
     */
    private static BufferedImage createSnapshot(Window window) {
        Rectangle contentBounds = window.getBounds();
        Insets insets = window.getInsets();
        // The snapshot is drawn with the insets shifted away, so the window's top-left inset
        // corner lands at the image origin.
        int width = contentBounds.width - insets.left + insets.right;
        int height = contentBounds.height;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.translate(-insets.left, -insets.top);
        window.paint(g2);
        g2.dispose();
        return image;
    }

    /**
     * Retorna um identificador para o Window, baseado no seu título.
     */
    private static String getWindowIdentifier(Window window) {
        if (window instanceof JFrame) {
            return ((JFrame) window).getTitle();
        } else if (window instanceof JDialog) {
            return ((JDialog) window).getTitle();
        }
        return "UnknownWindow";
    }

    /**
     * Fecha o overlay com animação.
     */
    private static void closeWithAnimation(String identifier, Window parent) {
        PanelDarkBackground darkBackground = DARK_BACKGROUNDS.get(identifier);
        if (darkBackground == null) {
            log.warn("PanelDarkBackground não encontrado para '{}'.", identifier);
            return;
        }

        // Determina o layeredPane correto
        JLayeredPane layeredPane;
        // A global overlay has no parent, so its pane is looked up among the open windows.
        if (parent == null) {
            // Global overlay: recupere o layeredPane da JWindow global
            layeredPane = getGlobalOverlayLayeredPane();
        } else {
            layeredPane = getLayeredPane(parent);
        }

        if (layeredPane == null) {
            log.error("LayeredPane não encontrado para '{}'.", identifier);
            return;
        }

        Animator closeAnimator = new Animator(ANIMATION_DURATION_CLOSE, fraction -> {
            darkBackground.setOpacity(MAX_OPACITY * (1 - fraction));
            layeredPane.repaint();
        }, () -> {
            layeredPane.remove(darkBackground);
            layeredPane.revalidate();
            layeredPane.repaint();
            DARK_BACKGROUNDS.remove(identifier);
            BufferedImage backgroundImage = BACKGROUND_IMAGES.remove(identifier);
            if (backgroundImage != null) {
                backgroundImage.flush();
            }

            // Se for um overlay global, fechar a janela de overlay
            if (parent == null) {
                closeGlobalOverlay(layeredPane);
            }
        });

        // Called from windowClosed, which fires after the dialog is disposed. Hiding the dialog
        // without disposing it leaves the overlay in place.
        closeAnimator.start();
    }

    /**
     * Obtém o JLayeredPane do overlay global.
     */
    private static JLayeredPane getGlobalOverlayLayeredPane() {
        // Assumindo que há apenas uma JWindow global ativa
        Window[] windows = Window.getWindows();
        // Returns the pane of the first visible JWindow in Window.getWindows() order, which is not
        // necessarily the overlay.
        for (Window window : windows) {
            if (window instanceof JWindow && window.isVisible()) {
                return ((JWindow) window).getLayeredPane();
            }
        }
        log.error("Overlay window não encontrado.");
        return null;
    }

    /**
     * Fecha a JWindow de overlay global.
     */
    private static void closeGlobalOverlay(JLayeredPane layeredPane) {
        Window[] windows = Window.getWindows();
        // Disposes only the JWindow that holds the overlay's pane.
        for (Window window : windows) {
            if (window instanceof JWindow && ((JWindow) window).getLayeredPane() == layeredPane) {
                window.dispose();
            }
        }
    }

    /**
     * Classe interna para gerenciar o fundo escuro (overlay).
     */
    static class PanelDarkBackground extends JPanel {

        /**
         * Read once when the class loads, with a fallback when the key is absent. A later
         * look-and-feel change does not update it.
         */
        private static final Color DEFAULT_BACKGROUND_COLOR = FlatUIUtils.getUIColor("DialogLayer.background", new Color(22, 33, 51));
        private static final Color OVERLAY_COLOR = new Color(0, 0, 0, 150);

        private float opacity = 0f;
        private final BufferedImage backgroundImage;
        private final Color backgroundColor;

        /**
         * The image mode draws the snapshot and then darkens it. The color mode fills the theme
         * color at the current opacity.
         */
        public PanelDarkBackground(BufferedImage backgroundImage) {
            this.backgroundImage = backgroundImage;
            this.backgroundColor = null;
            setOpaque(false);
        }

        public PanelDarkBackground() {
            this.backgroundImage = null;
            this.backgroundColor = DEFAULT_BACKGROUND_COLOR;
            setOpaque(false);
        }

        public void setOpacity(float opacity) {
            // Animator fractions already stay within 0..0.5. Clamping guards direct callers.
            this.opacity = clamp(opacity, 0f, 1f);
            repaint();
        }

        public float getOpacity() {
            return opacity;
        }

        private float clamp(float value, float min, float max) {
            return Math.min(max, Math.max(min, value));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            renderBackground(g);
        }

        private void renderBackground(Graphics g) {
            // Works on a copy so the composite changes do not leak into the caller's Graphics.
            Graphics2D g2d = (Graphics2D) g.create();
            applyRenderingHints(g2d);

            if (backgroundImage != null) {
                drawBackgroundImage(g2d);
                applyOverlay(g2d);
            } else {
                drawBackgroundColor(g2d);
            }

            g2d.dispose();
        }

        private void applyRenderingHints(Graphics2D g2d) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        private void drawBackgroundImage(Graphics2D g2d) {
            // Stretched to the panel size, so the snapshot scales if the sizes differ.
            g2d.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), null);
        }

        private void applyOverlay(Graphics2D g2d) {
            // The effective darkness is 150/255 times opacity. At the 0.5 maximum that is about
            // 0.29.
            g2d.setComposite(AlphaComposite.SrcOver.derive(opacity));
            g2d.setColor(OVERLAY_COLOR);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }

        private void drawBackgroundColor(Graphics2D g2d) {
            g2d.setComposite(AlphaComposite.SrcOver.derive(opacity));
            g2d.setColor(backgroundColor);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Ouvinte de janela para gerenciar o overlay.
     */
    private static class DialogWindowListener extends WindowAdapter {

        private final String identifier;
        private final Animator openAnimator;
        private final Window parent;
        private final JDialog dialog;

        public DialogWindowListener(String identifier, Animator openAnimator, Window parent, JDialog dialog) {
            this.identifier = identifier;
            this.openAnimator = openAnimator;
            this.parent = parent;
            this.dialog = dialog;
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // A parentless dialog is kept always on top while open so it stays above the
            // screen-sized overlay window.
            if (parent == null) {
                dialog.setAlwaysOnTop(true);
            }
            openAnimator.start();
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // A dialog left at HIDE_ON_CLOSE would only be hidden and never fire windowClosed.
            if (dialog.getDefaultCloseOperation() == JDialog.HIDE_ON_CLOSE) {
                dialog.dispose();
            }
        }

        @Override
        public void windowClosed(WindowEvent e) {
            if (parent == null) {
                dialog.setAlwaysOnTop(false);
            }
            closeWithAnimation(identifier, parent);
        }
    }

    private DialogLayerUtil() {
    }
}
