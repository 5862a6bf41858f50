/*
 * Shows a modal login form, sends the typed credentials to the authentication endpoint through a
 * Feign client on a background worker, and reads a tenant claim out of the returned JWT. The
 * static showLoginDialog builds the dialog and panel, links them through setParentDialog, and
 * blocks until the dialog closes. performLogin hands the call to a SwingWorker whose done step
 * runs on the event thread. That step either stores the tenant and disposes the dialog or shows an
 * error box. The tenant field is the only state passed back to the caller, and it stays null
 * unless a login succeeds.
 */
package br.com.jalravia.dfeconverter.view.forms;

import br.com.jalravia.dfeconverter.exception.MainException;
import br.com.jalravia.dfeconverter.model.dto.tracker.AuthDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.TokenDTO;
import br.com.jalravia.dfeconverter.service.tracker.TrackerFeignClient;
import br.com.jalravia.dfeconverter.view.components.button.ButtonPrimary;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginWithTenantExtraction extends javax.swing.JPanel {

    private static final Logger log = LoggerFactory.getLogger(LoginWithTenantExtraction.class);

    private javax.swing.JTextField txtUsername;
    private javax.swing.JPasswordField txtPassword;
    private ButtonPrimary cmdLogin;
    /**
     * Null until a login succeeds; written in handleLoginResult on the event thread and read by
     * showLoginDialog after the modal dialog closes.
     */
    private String extractedTenant;
    private TrackerFeignClient trackerClient;
    /**
     * Dialog to close on success; when it is null, as for a panel used without showLoginDialog, a
     * successful login stores the tenant but leaves the window open.
     */
    private JDialog parentDialog;

    public LoginWithTenantExtraction(TrackerFeignClient trackerClient) {
        this.trackerClient = trackerClient;
        init();
    }

    private void init() {
        setLayout(new net.miginfocom.swing.MigLayout("al center center"));
        createLogin();
    }

    private void createLogin() {
        javax.swing.JPanel panelLogin = new javax.swing.JPanel(new java.awt.BorderLayout());
        panelLogin.setOpaque(false);
        panelLogin.setBorder(BorderFactory.createEmptyBorder());

        // One fill column 300 pixels wide with wrap, so each added component sits on its own row,
        // with 35-pixel insets except 25 at the bottom.
        javax.swing.JPanel loginContent = new javax.swing.JPanel(new net.miginfocom.swing.MigLayout("fillx,wrap,insets 35 35 25 35", "[fill,300]"));

        javax.swing.JLabel lbTitle = new javax.swing.JLabel("Tracker Center - Login");
        lbTitle.putClientProperty("FlatLaf.style", "font:bold +12;");
        loginContent.add(lbTitle);

        txtUsername = new javax.swing.JTextField();
        txtPassword = new javax.swing.JPasswordField();
        cmdLogin = new br.com.jalravia.dfeconverter.view.components.button.ButtonPrimary("Login");

        // Installed right after the field is created and before any text is set, so every later
        // insert passes through the filter.
        setupUsernameFilter();

        txtUsername.putClientProperty("JTextField.placeholderText", "Informe seu usuário");
        txtPassword.putClientProperty("JTextField.placeholderText", "Informe sua senha");

        panelLogin.putClientProperty("FlatLaf.style", "[dark]background:tint($Panel.background,1%);");
        loginContent.putClientProperty("FlatLaf.style", "background:null;");
        txtUsername.putClientProperty("FlatLaf.style", "margin:4,10,4,10;arc:12;");
        txtPassword.putClientProperty("FlatLaf.style", "margin:4,10,4,10;arc:12;showRevealButton:true;");
        cmdLogin.putClientProperty("FlatLaf.style", "margin:4,10,4,10;arc:12;");

        loginContent.add(new javax.swing.JLabel("Usuário"), "gapy 25");
        loginContent.add(txtUsername);
        loginContent.add(new javax.swing.JLabel("Senha"), "gapy 10");
        loginContent.add(txtPassword);
        loginContent.add(cmdLogin, "gapy 20");

        panelLogin.add(loginContent);
        add(panelLogin);

        cmdLogin.addActionListener(e -> performLogin());
    }

    // Forces the username to upper case and strips any whitespace as it is typed or pasted
    private void setupUsernameFilter() {
        AbstractDocument document = (AbstractDocument) txtUsername.getDocument();
        document.setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                if(string != null) {
                    // Example: pasting "ab c" followed by a tab and "d" inserts "ABCD"; a null
                    // string is passed through untouched to the default insert.
                    string = string.toUpperCase().replaceAll("\\s", "");
                }
                super.insertString(fb, offset, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                if (text != null) {
                    // Typing or pasting over a selection reaches the filter as a replace, so the
                    // same cleanup applies here; without this override only plain inserts would be
                    // filtered.
                    text = text.toUpperCase().replaceAll("\\s", "");
                }
                super.replace(fb, offset, length, text, attrs);
            }
        });
    }

    private void performLogin() {
        // The filter already strips whitespace, so trim matters only for text that reached the
        // document another way; the password is taken as is, without trimming.
        String userName = txtUsername.getText().trim();
        String password = String.valueOf(txtPassword.getPassword());

        // Both fields must be non-empty before any request is made; otherwise an error box is
        // shown and nothing else happens.
        if (userName.isEmpty() || password.isEmpty()) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    "Porfavor preencha todos os campos.",
                    "Login Erro",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }

        log.info("Autenticando usuario {}", userName);

        // Disabling the button stops a second request while one is in flight; the finally block in
        // done restores it whatever the outcome.
        cmdLogin.setEnabled(false);
        cmdLogin.setText("Authenticating...");

        javax.swing.SwingWorker<LoginResult, Void> loginWorker = new javax.swing.SwingWorker<>() {
            @Override
            protected LoginResult doInBackground() throws Exception {
                // Runs off the event thread, so the network call does not freeze the form; the
                // method catches its own exceptions and returns a failure result instead of
                // throwing.
                return authenticateWithTracker(userName, password);
            }

            @Override
            protected void done() {
                try {
                    // get rethrows, wrapped, anything the background step threw, and also reports
                    // cancellation or interruption; the catch turns any such case into an error
                    // box.
                    LoginResult result = get();
                    handleLoginResult(result);
                } catch (Exception e) {
                    handleLoginError("Authentication failed: " + e.getMessage());
                } finally {
                    cmdLogin.setEnabled(true);
                    cmdLogin.setText("Login");
                }
            }
        };

        loginWorker.execute();
    }

    private LoginResult authenticateWithTracker(String username, String password) {
        try {
            AuthDTO authDTO = new AuthDTO();
            authDTO.setLogin(username);
            authDTO.setSenha(password);

            TokenDTO tokenResponse = trackerClient.efetuaAutenticacao(authDTO);

            // A response with no access token counts as a failure with a fixed message.
            if (tokenResponse != null && tokenResponse.getAccessToken() != null) {
                String token = tokenResponse.getAccessToken();
                String tenant = extractTenantFromJWT(token);
                return new LoginResult(true, token, tenant, null);
            } else {
                return new LoginResult(false, null, null, "Token not received from server");
            }

        } catch (feign.FeignException.Unauthorized e) {
            // A 401 maps to a bad-credentials message; these subtype catches must stay above the
            // general FeignException catch, because Java rejects a subclass catch placed after its
            // superclass.
            return new LoginResult(false, null, null, "Invalid username or password");
        } catch (feign.FeignException.BadRequest e) {
            return new LoginResult(false, null, null, "Invalid request format");
        } catch (feign.FeignException e) {
            // Any other HTTP failure starts from the status, e.g. "Server error: 500". If the body
            // is JSON, its message field replaces that text, or failing that its error field. A
            // body that is empty, not JSON, or has neither field keeps the status text.
            String errorMessage = "Server error: " + e.status();
            try {
                if (e.contentUTF8() != null && !e.contentUTF8().isEmpty()) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode errorJson = mapper.readTree(e.contentUTF8());
                    if (errorJson.has("message")) {
                        errorMessage = errorJson.get("message").asText();
                    } else if (errorJson.has("error")) {
                        errorMessage = errorJson.get("error").asText();
                    }
                }
            } catch (Exception ignored) {
                // Ignore JSON parsing errors
            }
            return new LoginResult(false, null, null, errorMessage);

        } catch (Exception e) {
            // Anything else, such as a connection failure, is reported with its exception message.
            return new LoginResult(false, null, null, "Connection error: " + e.getMessage());
        }
    }

    private String extractTenantFromJWT(String jwtToken) {
        try {
            // A JWT is three dot-separated segments; split takes a regex, hence the escaped dot.
            String[] parts = jwtToken.split("\\.");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid JWT token format");
            }

            // The payload is the second, base64url-encoded segment of the token
            byte[] decodedBytes = Base64.getUrlDecoder().decode(parts[1]);
            String payload = new String(decodedBytes, StandardCharsets.UTF_8);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(payload);

            // The thrown exception is caught below like any other failure.
            if (!jsonNode.has("tenant")) {
                throw new MainException("Tenant não encontrado no JWT");
            }

            // Example: a payload segment that decodes to {"sub":"X","tenant":"T1"} returns "T1"; a
            // numeric claim comes back as its text form.
            return jsonNode.get("tenant").asText();
        } catch (Exception e) {
            System.err.println("Error extracting tenant from JWT: " + e.getMessage());
            e.printStackTrace();
            // Every failure here yields the literal "default". That covers a wrong segment count,
            // bad base64, invalid JSON and a missing tenant claim.
            return "default";
        }
    }

    private void handleLoginResult(LoginResult result) {
        if (result.isSuccess()) {
            // Only the tenant is kept from a successful result.
            this.extractedTenant = result.getTenant();

            if (parentDialog != null) {
                // Disposing the modal dialog ends the blocking setVisible call in showLoginDialog,
                // which then reads extractedTenant.
                parentDialog.dispose();
            }
        } else {
            handleLoginError(result.getErrorMessage());
        }
    }

    private void handleLoginError(String errorMessage) {
        // Shown on the event thread, anchored to this panel, for both failure results and
        // exceptions raised by the worker.
        javax.swing.JOptionPane.showMessageDialog(this,
                errorMessage,
                "Login Erro",
                javax.swing.JOptionPane.ERROR_MESSAGE);
    }

    public static String showLoginDialog(java.awt.Frame parent, TrackerFeignClient trackerClient) {
        // Modal, so setVisible below does not return until the dialog is disposed, either by a
        // successful login or by the user closing it.
        JDialog dialog = new JDialog(parent, "Login", true);
        LoginWithTenantExtraction loginPanel = new LoginWithTenantExtraction(trackerClient);

        // Must be linked before setVisible, since the modal call blocks and a success after that
        // point needs the reference to close the dialog.
        loginPanel.setParentDialog(dialog);

        dialog.add(loginPanel);
        dialog.setSize(450, 350);
        dialog.setLocationRelativeTo(parent);
        // Closing the window disposes it without a login, so the method then returns null.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);

        return loginPanel.getExtractedTenant();
    }

    public String getExtractedTenant() {
        return extractedTenant;
    }

    public void setParentDialog(final JDialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    /**
     * Immutable outcome handed from the background worker to the event thread: a success carries
     * the token and tenant with a null message, while a failure carries only the message.
     */
    private static class LoginResult {
        private final boolean success;
        private final String token;
        private final String tenant;
        private final String errorMessage;

        public LoginResult(boolean success, String token, String tenant, String errorMessage) {
            this.success = success;
            this.token = token;
            this.tenant = tenant;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getToken() {
            return token;
        }

        public String getTenant() {
            return tenant;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
