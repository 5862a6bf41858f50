/*
 * Shows a startup window with the logo, a waiting message and an indeterminate spinner, kept as a
 * single instance in a static field. getInstance creates the frame on first use and returns that
 * same frame until it is disposed, when a window listener clears the field. Two mouse listeners
 * share a static point so the user can drag the window: a press stores where inside the frame it
 * was grabbed, and each drag moves the frame by how far the pointer moved from that spot.
 */
package br.com.jalravia.dfeconverter.view.forms;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.SwingConstants;

public class Splashscreen extends javax.swing.JFrame {

    /**
     * Shared instance; null before the first getInstance call and again after the frame is
     * disposed.
     */
    private static Splashscreen splash;
    /**
     * Grab offset inside the frame from the last mouse press, read by the drag listener; being
     * static, it is shared by all instances.
     */
    private static final java.awt.Point point = new java.awt.Point();

    public static Splashscreen getInstance() {
        if (splash == null) {
            splash = new Splashscreen();
        }

        return splash;
    }

    public Splashscreen() {
        initComponents();

        super.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                // Event coordinates are relative to the frame, so this records where inside the
                // window the pointer grabbed it.
                point.x = e.getX();
                point.y = e.getY();
            }
        });

        super.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                // Drag coordinates are also relative to the frame, so subtracting the grab offset
                // gives the distance to move. With the frame at (200, 100) and the grab at (10,
                // 10), a drag event at (15, 12) moves the frame to (205, 102), keeping the pointer
                // over the same spot.
                java.awt.Point p = getLocation();

                setLocation(p.x + e.getX() - point.x, p.y + e.getY() - point.y);
            }
        });

        // windowClosed fires after a dispose, so the field is reset when the frame is disposed and
        // the next getInstance builds a new splash.
        super.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                splash = null;
            }
        });

        Image imagem = Toolkit.getDefaultToolkit().createImage(Splashscreen.class.getClassLoader().getResource("icons/tracker-icon.png"));
        super.setIconImage(imagem);

    }

    private void initComponents() {

        jpFundoSplashscreen = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jpFundoProgress = new javax.swing.JPanel();
        jspProgresso = new br.com.jalravia.dfeconverter.view.components.spinner.SpinnerProgress();
        jLabel2 = new javax.swing.JLabel();

        // Closing the frame from its window controls exits the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("DF-e Converter");

        jpFundoSplashscreen.setBackground(new java.awt.Color(34, 38, 47));
        jpFundoSplashscreen.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));

        jLabel1.setForeground(new Color(255,255,255));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Inicializando sistema, aguarde...");


        jpFundoProgress.setOpaque(false);

        // Indeterminate mode animates without a progress value, which suits the open-ended waiting
        // message.
        jspProgresso.setIndeterminate(true);
        jpFundoProgress.add(jspProgresso);

        jLabel2.setBackground(new java.awt.Color(250, 250, 250));
        jLabel2.setFont(new java.awt.Font("Segoe UI Semibold", 0, 48)); // NOI18N
        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        // The leading slash makes the lookup start at the classpath root.
        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/logo-v1-dark.png"))); // NOI18N

        javax.swing.GroupLayout jpFundoSplashscreenLayout = new javax.swing.GroupLayout(jpFundoSplashscreen);
        jpFundoSplashscreen.setLayout(jpFundoSplashscreenLayout);
        jpFundoSplashscreenLayout.setHorizontalGroup(
            jpFundoSplashscreenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jpFundoSplashscreenLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jpFundoSplashscreenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jpFundoProgress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jpFundoSplashscreenLayout.createSequentialGroup()
                            .addGap(0, 14, Short.MAX_VALUE)
                            .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 614, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
        );
        // The logo is fixed at 162 pixels high and the spinner panel at 52, with 31 pixels above
        // and at least 29 below, and the bottom gap can grow.
        jpFundoSplashscreenLayout.setVerticalGroup(
            jpFundoSplashscreenLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jpFundoSplashscreenLayout.createSequentialGroup()
                    .addGap(31, 31, 31)
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 162, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jLabel1)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jpFundoProgress, javax.swing.GroupLayout.PREFERRED_SIZE, 52, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(29, Short.MAX_VALUE))
        );

        getContentPane().add(jpFundoSplashscreen, java.awt.BorderLayout.CENTER);

        // pack runs first so the frame has its final size when it is centered on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jpFundoProgress;
    private javax.swing.JPanel jpFundoSplashscreen;
    private br.com.jalravia.dfeconverter.view.components.spinner.SpinnerProgress jspProgresso;
}
