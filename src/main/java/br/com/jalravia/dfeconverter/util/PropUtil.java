/*
 * Keeps the application's settings in one process-wide Properties table that mirrors
 * config.properties in the working directory. The first get, set, save, saveOrdered, load or
 * logAllProperties call triggers init. If the file is missing, init writes a new one with every
 * default in a commented layout. If it exists, init reads it and adds any default keys it lacks.
 * Reads take the shared read lock and changes take the write lock, and every disk write goes to a
 * '.tmp' sibling that is then moved over the real file. With autoSave on, each set rewrites the
 * whole file in a fixed priority order; typed helpers parse booleans and ints on top of get.
 */
package br.com.jalravia.dfeconverter.util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerenciador simples (em memória) de propriedades backed por um arquivo
 * config.properties. Fornece:
 * - init(): inicializa a instância (deve ser chamado uma vez na inicialização
 * da app) - load(): carrega do disco (chamado por init) - save(): grava em
 * disco de forma atômica - get/set: acesso thread-safe às propriedades
 * Observações: - A localização padrão do arquivo de configuração é
 * "./config.properties" no diretório de trabalho do processo. - Ao carregar
 * preserva valores existentes e adiciona novas chaves com valores default
 * quando ausentes. - Se o arquivo não existir, é criado com os defaults.
 */
@SuppressWarnings("java:S1192")
public final class PropUtil {
    private static final Logger log = LoggerFactory.getLogger(PropUtil.class);

    /**
     * Each key name appears again in getDefaultValues, saveWithComments and defaultPriority. A new
     * key has to be added to all three to get a default, a place in the commented file and a place
     * in the ordered rewrite.
     */
    public static final String SYNC_PORT = "sync.port";
    public static final String SYNC_INTERVALO_MINUTOS = "sync.intervaloMinutos";
    public static final String SYNC_TAMANHO_LOTE_ENVIO = "sync.tamanhoLoteEnvio";
    public static final String SYNC_TENANT = "sync.tenant";
    public static final String SYNC_PADRAO_SAIDA_TR = "sync.padraoSaidaTr";
    public static final String SYNC_PROXY_CONFIG = "sync.proxyConfig";
    public static final String SYNC_PROXY_BASE_URL = "sync.proxyBaseUrl";
    public static final String SYNC_PROXY_ESTRATEGIA_ERRO = "sync.proxyEstrategiaErro";
    public static final String SYNC_IGNORAR_TAGS_REFORMA_TRIBUTARIA = "sync.ignorarTagsReformaTributaria";
    public static final String NFE_CRIAR_TAG_VNF_TOT = "nfe.criarTagVNFTot";
    public static final String SYNC_PROXY_SALVAR_ARQUIVO_CONVERTIDO = "sync.proxySalvarArquivoConvertido";
    public static final String SYNC_PROXY_SALVAR_ARQUIVO_ORIGINAL = "sync.proxySalvarArquivoOriginal";

    /**
     * The sincronizacao keys hold several folders in one value separated by ';', as the default
     * shows; the single-folder keys hold one path.
     */
    public static final String NFE_PASTAS_SINCRONIZACAO = "nfe.pastas.sincronizacao";
    public static final String NFE_PASTA_PROCESSAMENTO = "nfe.pasta.processamento";
    public static final String NFE_PASTA_CONVERTIDO = "nfe.pasta.convertido";
    public static final String NFE_PASTA_RELATORIO = "nfe.pasta.relatorio";

    public static final String CTE_PASTAS_SINCRONIZACAO = "cte.pastas.sincronizacao";
    public static final String CTE_PASTA_PROCESSAMENTO = "cte.pasta.processamento";
    public static final String CTE_PASTA_CONVERTIDO = "cte.pasta.convertido";
    public static final String CTE_PASTA_RELATORIO = "cte.pasta.relatorio";

    public static final String NFSE_PASTAS_SINCRONIZACAO = "nfse.pastas.sincronizacao";
    public static final String NFSE_PASTA_PROCESSAMENTO = "nfse.pasta.processamento";
    public static final String NFSE_PASTA_CONVERTIDO = "nfse.pasta.convertido";
    public static final String NFSE_PASTA_RELATORIO = "nfse.pasta.relatorio";

    // Proxy de internet
    public static final String INTERNET_PROXY_ENABLED = "internet.proxy.enabled";
    public static final String INTERNET_PROXY_HOST = "internet.proxy.host";
    public static final String INTERNET_PROXY_PORT = "internet.proxy.port";
    public static final String INTERNET_PROXY_USERNAME = "internet.proxy.username";
    public static final String INTERNET_PROXY_PASSWORD = "internet.proxy.password";

    /**
     * Absolute, normalized path of config.properties resolved against the working directory. It is
     * null until init runs, and every save derives its '.tmp' file from it.
     */
    private static Path propsPath;
    /**
     * Single shared store for every setting. Reads go through the read lock and changes through
     * the write lock, except for the default filling and commented save inside init, which run
     * under the class monitor only.
     */
    private static final Properties props = new Properties();
    /**
     * Reentrant, so set can hold the write lock and still call saveOrdered, which takes the same
     * write lock again on the same thread.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Volatile so the unsynchronized check in ensureInit sees the value set inside the
     * synchronized init. It becomes true only after the file was read or written without an
     * IOException, so a failed init is retried on the next access.
     */
    private static volatile boolean initialized = false;
    /**
     * When true, each set call rewrites the file right away. setAutoSave can turn this off for a
     * batch of changes, which are then persisted with save or saveOrdered.
     */
    private static boolean autoSave = true;

    private PropUtil() {
        // util
    }

    /** Inicializa a instância: define arquivo, carrega do disco (ou cria). */
    public static synchronized void init() {
        // Together with the synchronized modifier, this check makes repeated or concurrent calls
        // do the work once.
        if (initialized) {
            return;
        }
        try {
            // usa arquivo config.properties no diretório de trabalho atual
            propsPath = Paths.get("config.properties").toAbsolutePath().normalize();
            // cria diretórios pai se necessário (user.dir caso, já existe)
            Path dir = propsPath.getParent();
            if (dir != null) {
                Files.createDirectories(dir);
            }

            if (Files.exists(propsPath)) {
                // For an existing file, its values win. Defaults only fill keys that are absent,
                // and the file is rewritten in the commented layout only when at least one key was
                // added.
                loadFromDisk();
                // preserva o que existe e injeta apenas defaults ausentes
                boolean modified = ensureAllDefaultProperties();
                if (modified) {
                    saveWithComments();
                }
            } else {
                // arquivo não existe: cria sempre com a estrutura canônica
                props.clear();
                // For a missing file, the table is cleared and filled with every default, then
                // written in the commented layout.
                fillDefaultProperties();
                saveWithComments();
            }
            initialized = true;
        } catch (IOException e) {
            // The error is only logged. initialized stays false and callers continue with whatever
            // props holds, which may be empty or partly filled, so get then falls back to its def
            // argument.
            log.error("Falha ao iniciar propriedades em {}: {}", propsPath, e.getMessage(), e);
        }
    }

    /**
     * Builds a fresh insertion-ordered map on every call. saveWithComments repeats these same
     * values as its fallbacks, so a changed default must be changed in both places.
     */
    private static Map<String, String> getDefaultValues() {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put(SYNC_PORT, "9393");
        defaults.put(SYNC_INTERVALO_MINUTOS, "15");
        defaults.put(SYNC_TAMANHO_LOTE_ENVIO, "2000");
        defaults.put(SYNC_TENANT, "teste");
        defaults.put(SYNC_PADRAO_SAIDA_TR, "true");
        defaults.put(SYNC_IGNORAR_TAGS_REFORMA_TRIBUTARIA, "true");
        defaults.put(SYNC_PROXY_SALVAR_ARQUIVO_ORIGINAL, "true");
        defaults.put(SYNC_PROXY_SALVAR_ARQUIVO_CONVERTIDO, "true");
        defaults.put(SYNC_PROXY_CONFIG, "POST|/api/nfe|txt_conteudo.xml");
        defaults.put(SYNC_PROXY_BASE_URL, "https://ws.h.dfe.mastersaf.com.br");
        defaults.put(SYNC_PROXY_ESTRATEGIA_ERRO, "IGNORAR");
        defaults.put(INTERNET_PROXY_ENABLED, "false");
        defaults.put(INTERNET_PROXY_HOST, "proxy.example.com");
        defaults.put(INTERNET_PROXY_PORT, "81");
        defaults.put(INTERNET_PROXY_USERNAME, "");
        defaults.put(INTERNET_PROXY_PASSWORD, "");
        defaults.put(NFE_PASTAS_SINCRONIZACAO, "/dados/xmls;/var/integracao/pastaB");
        defaults.put(NFE_PASTA_CONVERTIDO, "/dados/saida");
        defaults.put(NFE_PASTA_PROCESSAMENTO, "/dados/processado");
        defaults.put(NFE_PASTA_RELATORIO, "/dados/relatorio");
        defaults.put(NFE_CRIAR_TAG_VNF_TOT, "true");
        defaults.put(CTE_PASTAS_SINCRONIZACAO, "/dados/xmls;/var/integracao/pastaB");
        defaults.put(CTE_PASTA_CONVERTIDO, "/dados/saida");
        defaults.put(CTE_PASTA_PROCESSAMENTO, "/dados/processado");
        defaults.put(CTE_PASTA_RELATORIO, "/dados/relatorio");
        defaults.put(NFSE_PASTAS_SINCRONIZACAO, "/dados/xmls;/var/integracao/pastaB");
        defaults.put(NFSE_PASTA_CONVERTIDO, "/dados/saida");
        defaults.put(NFSE_PASTA_PROCESSAMENTO, "/dados/processado");
        defaults.put(NFSE_PASTA_RELATORIO, "/dados/relatorio");
        return defaults;
    }

    /**
     * Overwrites every default key with its default value; keys not in the defaults are left as
     * they are.
     */
    private static void fillDefaultProperties() {
        Map<String, String> defaults = getDefaultValues();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            props.setProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Adds only keys that are completely absent; a key present with an empty value counts as set
     * and is kept. Returns true if anything was added, which init uses to decide whether to
     * rewrite the file.
     */
    private static boolean ensureAllDefaultProperties() {
        Map<String, String> defaults = getDefaultValues();
        boolean modified = false;
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            if (!props.containsKey(entry.getKey())) {
                props.setProperty(entry.getKey(), entry.getValue());
                modified = true;
                log.info("Propriedade {} adicionada com valor padrão: {}", entry.getKey(), entry.getValue());
            }
        }
        return modified;
    }

    /**
     * Grava o config.properties canônico com comentários (create/recreate).
     */
    private static void saveWithComments() throws IOException {
        // The new content goes to a sibling '.tmp' file that is then moved over the real one, so
        // the real file is replaced in one step. If the file system cannot move atomically,
        // Files.move throws and the old file stays.
        Path tmp = Paths.get(propsPath.toString() + ".tmp");
        Path parent = tmp.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Explicit UTF-8, although writeEscaped already turns every non-ASCII char into a
        // backslash-u escape, so the bytes written are plain ASCII.
        try (Writer w = new BufferedWriter(new OutputStreamWriter(
                Files.newOutputStream(tmp, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE),
                StandardCharsets.UTF_8))) {

            // cabeçalho comum a todos
            w.write("# Configuracao de inicializacao\n");
            // Only the keys listed in this method are written, in this fixed order with its
            // explanatory comment lines. Any other key in props is not written to the file by this
            // method.
            writeEntry(w, SYNC_PORT, props.getProperty(SYNC_PORT, "9393"));

            w.write("\n# Intervalo da sincronizacao (min)\n");
            writeEntry(w, SYNC_INTERVALO_MINUTOS, props.getProperty(SYNC_INTERVALO_MINUTOS, "15"));
            writeEntry(w, SYNC_TAMANHO_LOTE_ENVIO, props.getProperty(SYNC_TAMANHO_LOTE_ENVIO, "2000"));
            writeEntry(w, SYNC_TENANT, props.getProperty(SYNC_TENANT, "teste"));

            w.write(
                    "\n# Aceita os valores 'true', '1' ou 'sim' para ativar saida padrao, caso contrario e considerado como 'desativado'\n");
            writeEntry(w, SYNC_PADRAO_SAIDA_TR, props.getProperty(SYNC_PADRAO_SAIDA_TR, "true"));
            writeEntry(w, SYNC_IGNORAR_TAGS_REFORMA_TRIBUTARIA,
                    props.getProperty(SYNC_IGNORAR_TAGS_REFORMA_TRIBUTARIA, "true"));

            writeEntry(w, SYNC_PROXY_SALVAR_ARQUIVO_ORIGINAL,
                    props.getProperty(SYNC_PROXY_SALVAR_ARQUIVO_ORIGINAL, "true"));

            writeEntry(w, SYNC_PROXY_SALVAR_ARQUIVO_CONVERTIDO,
                    props.getProperty(SYNC_PROXY_SALVAR_ARQUIVO_CONVERTIDO, "true"));

            w.write(
                    "\n# Exemplo de configuracao para envio via POST para API REST pode ser adicionados mais separando por ponto e virgula ';'\n");
            w.write("# METODO|ROTA|CAMINHO_JSON_XML_NFE\n");
            writeEntry(w, SYNC_PROXY_CONFIG, props.getProperty(SYNC_PROXY_CONFIG, "POST|/api/nfe|txt_conteudo.xml"));
            writeEntry(w, SYNC_PROXY_BASE_URL,
                    props.getProperty(SYNC_PROXY_BASE_URL, "https://ws.h.dfe.mastersaf.com.br"));
            w.write("# Enum com opcoes:\n");
            w.write("# - IGNORAR: Ignorar e seguir com arquivo original\n");
            w.write("# - RETORNAR_ERRO: Retornar erro via API\n");
            w.write("# - SALVAR_ERRO_E_SEGUIR: Salvar em pasta de erros e seguir com arquivo original\n");
            writeEntry(w, SYNC_PROXY_ESTRATEGIA_ERRO, props.getProperty(SYNC_PROXY_ESTRATEGIA_ERRO, "IGNORAR"));

            // Seção: configuração de proxy de internet
            w.write("\n# Configuracao de proxy de internet\n");
            writeEntry(w, INTERNET_PROXY_ENABLED, props.getProperty(INTERNET_PROXY_ENABLED, "false"));
            writeEntry(w, INTERNET_PROXY_HOST, props.getProperty(INTERNET_PROXY_HOST, "proxy.example.com"));
            writeEntry(w, INTERNET_PROXY_PORT, props.getProperty(INTERNET_PROXY_PORT, "81"));
            String proxyUsername = props.getProperty(INTERNET_PROXY_USERNAME, "");
            String proxyPassword = props.getProperty(INTERNET_PROXY_PASSWORD, "");
            // credenciais vazias são gravadas como linhas comentadas de exemplo
            if (proxyUsername.isEmpty()) {
                // With an empty username the key itself is left out, so the next init finds it
                // absent, adds it again as an empty default and rewrites the file; the password
                // line below behaves the same way.
                w.write("# internet.proxy.username=user\n");
            } else {
                writeEntry(w, INTERNET_PROXY_USERNAME, proxyUsername);
            }
            if (proxyPassword.isEmpty()) {
                w.write("# internet.proxy.password=secret\n");
            } else {
                writeEntry(w, INTERNET_PROXY_PASSWORD, proxyPassword);
            }

            w.write("\n# Pastas (separe por ;)\n");
            writeEntry(w, NFE_PASTAS_SINCRONIZACAO,
                    props.getProperty(NFE_PASTAS_SINCRONIZACAO, "/dados/xmls;/var/integracao/pastaB"));
            writeEntry(w, NFE_PASTA_CONVERTIDO, props.getProperty(NFE_PASTA_CONVERTIDO, "/dados/saida"));
            writeEntry(w, NFE_PASTA_PROCESSAMENTO,
                    props.getProperty(NFE_PASTA_PROCESSAMENTO, "/dados/processado"));
            writeEntry(w, NFE_PASTA_RELATORIO, props.getProperty(NFE_PASTA_RELATORIO, "/dados/relatorio"));

            w.write(
                    "# Aceita os valores 'true', '1' ou 'sim' para ativar saida padrao, caso contrario e considerado como 'desativado'\n");
            writeEntry(w, NFE_CRIAR_TAG_VNF_TOT, props.getProperty(NFE_CRIAR_TAG_VNF_TOT, "true"));

            w.write("\n");
            writeEntry(w, CTE_PASTAS_SINCRONIZACAO,
                    props.getProperty(CTE_PASTAS_SINCRONIZACAO, "/dados/xmls;/var/integracao/pastaB"));
            writeEntry(w, CTE_PASTA_CONVERTIDO, props.getProperty(CTE_PASTA_CONVERTIDO, "/dados/saida"));
            writeEntry(w, CTE_PASTA_PROCESSAMENTO, props.getProperty(CTE_PASTA_PROCESSAMENTO, "/dados/processado"));
            writeEntry(w, CTE_PASTA_RELATORIO, props.getProperty(CTE_PASTA_RELATORIO, "/dados/relatorio"));

            w.write("\n");
            writeEntry(w, NFSE_PASTAS_SINCRONIZACAO,
                    props.getProperty(NFSE_PASTAS_SINCRONIZACAO, "/dados/xmls;/var/integracao/pastaB"));
            writeEntry(w, NFSE_PASTA_CONVERTIDO, props.getProperty(NFSE_PASTA_CONVERTIDO, "/dados/saida"));
            writeEntry(w, NFSE_PASTA_PROCESSAMENTO,
                    props.getProperty(NFSE_PASTA_PROCESSAMENTO, "/dados/processado"));
            writeEntry(w, NFSE_PASTA_RELATORIO, props.getProperty(NFSE_PASTA_RELATORIO, "/dados/relatorio"));
        }
        // Runs after the try block has closed the writer, so all buffered text is flushed to the
        // temp file before it replaces the target.
        Files.move(tmp, propsPath, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Cheap unsynchronized fast path; only while the flag is still false does it enter the
     * synchronized init.
     */
    private static void ensureInit() {
        if (!initialized) {
            init();
        }
    }

    /** Carrega propriedades do disco. */
    public static void load() throws IOException {
        // Before init, load just triggers init, which already reads the file, and it reads here
        // only if init did not succeed. After init it reloads, replacing every in-memory value
        // with what is on disk and dropping keys no longer in the file.
        if (propsPath == null) {
            ensureInit();
            if (initialized) {
                return;
            }
        }
        loadFromDisk();
    }

    private static void loadFromDisk() throws IOException {
        // Clear and load happen under the write lock so no reader sees an empty or half-loaded
        // table. If opening the file fails, props is left untouched because the stream is opened
        // before clear runs.
        lock.writeLock().lock();
        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(propsPath))) {
            props.clear();
            props.load(in);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Grava propriedades no arquivo (escrita atômica). */
    public static void save() throws IOException {
        // Writes every key with its current value in whatever order the key set yields, with no
        // comment lines or blank separators, so the commented layout is replaced.
        ensureInit();
        lock.writeLock().lock();
        try {
            List<String> keys = new ArrayList<>(props.stringPropertyNames());
            Path tmp = Paths.get(propsPath.toString() + ".tmp");
            writePropertiesTo(tmp, keys, null);
            Files.move(tmp, propsPath, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Grava propriedades com ordenação customizada. As chaves listadas em
     * {@code priorityOrder} serão gravadas primeiro, na mesma ordem, seguidas
     * pelas demais chaves em ordem alfabética (case-insensitive).
     */
    public static void saveOrdered(List<String> priorityOrder) throws IOException {
        // Sorting example: with priorityOrder [sync.port, sync.tenant] and keys {zeta,
        // sync.tenant, Alpha, sync.port}, the result is sync.port, sync.tenant, Alpha, zeta.
        ensureInit();
        lock.writeLock().lock();
        try {
            List<String> keys = new ArrayList<>(props.stringPropertyNames());
            // cria comparator que honra priorityOrder
            Comparator<String> cmp = new Comparator<>() {
                @Override
                public int compare(String a, String b) {
                    // Each index is the position in the priority list, or -1. A listed key always
                    // sorts before an unlisted one, and two listed keys sort by position.
                    int ia = indexOf(priorityOrder, a);
                    int ib = indexOf(priorityOrder, b);
                    if (ia >= 0 || ib >= 0) {
                        if (ia >= 0 && ib < 0) {
                            return -1;
                        }
                        if (ia < 0 && ib >= 0) {
                            return 1;
                        }
                        // Equal non-negative indexes happen only when a and b are the same string,
                        // since indexOf returns the first match, so the textual fallback then
                        // returns 0.
                        if (ia != ib) {
                            return Integer.compare(ia, ib);
                        }
                        // se ambos >=0 e índices iguais (improvável) cai para comparação textual
                    }
                    // Unlisted keys sort case-insensitively. The case-sensitive compareTo only
                    // breaks ties such as 'Abc' against 'abc', putting 'Abc' first so the order is
                    // total.
                    int ci = a.compareToIgnoreCase(b);
                    return ci != 0 ? ci : a.compareTo(b);
                }
            };
            keys.sort(cmp);

            Path tmp = Paths.get(propsPath.toString() + ".tmp");
            writePropertiesTo(tmp, keys, priorityOrder);
            Files.move(tmp, propsPath, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Escreve as propriedades no arquivo temporário seguindo a lista de chaves e,
     * se informadas, inserindo uma linha em branco entre o bloco priorizado e o
     * restante.
     */
    private static void writePropertiesTo(Path tmp, List<String> keys, List<String> priorityOrder) throws IOException {
        Path parent = tmp.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // usar API UTF-8 para não depender do charset padrão
        try (Writer w = new BufferedWriter(
                new OutputStreamWriter(
                        Files.newOutputStream(
                                tmp,
                                StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING,
                                StandardOpenOption.WRITE),
                        StandardCharsets.UTF_8))) {
            // A null priorityOrder, as passed by save, makes the set empty, so every key goes to
            // the last loop in the given order.
            Set<String> prioritySet = new LinkedHashSet<>(priorityOrder == null ? Collections.emptyList() : priorityOrder);
            boolean wrotePriority = false;
            for (String k : keys) {
                // Listed keys come out in the order of keys, which saveOrdered has already sorted
                // by priority. A listed key with no value in props is never in keys and is
                // skipped.
                if (prioritySet.contains(k)) {
                    writeEntry(w, k, props.getProperty(k));
                    wrotePriority = true;
                }
            }
            if (wrotePriority) {
                boolean hadNonPriorityAfter = false;
                for (String k : keys) {
                    if (!prioritySet.contains(k)) {
                        hadNonPriorityAfter = true;
                        break;
                    }
                }
                // The blank line appears only when both groups are non-empty, so a file of only
                // listed keys or only other keys has no empty separator line.
                if (hadNonPriorityAfter) {
                    w.write("\n");
                }
            }
            for (String k : keys) {
                if (!prioritySet.contains(k)) {
                    writeEntry(w, k, props.getProperty(k));
                }
            }
        }
    }

    /**
     * Linear scan using Objects.equals, so a null entry or a null key is compared without
     * throwing; a null list counts as not found.
     */
    private static int indexOf(List<String> list, String key) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i), key)) {
                return i;
            }
        }
        return -1;
    }

    // Escreve chave=valor aplicando um escape compativel com Properties
    // Caracteres fora do ASCII imprimivel sao gravados como \\uXXXX
    private static void writeEntry(Writer w, String key, String value) throws IOException {
        // Keys and values escape a leading space so load() does not strip it; other spaces stay
        // literal.
        writeEscaped(w, key, true);
        // The separator is a plain '=', and any '=' or ':' inside the key is escaped by
        // writeEscaped, so Properties.load splits at this one.
        w.write("=");
        writeEscaped(w, value, true);
        w.write("\n");
    }

    private static void writeEscaped(Writer w, String s, boolean escapeLeadingSpace) throws IOException {
        if (s == null) {
            s = "";
        }
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> w.write("\\\\");
                case '\r' -> w.write("\\r");
                case '\n' -> w.write("\\n");
                case '\t' -> w.write("\\t");
                case '\f' -> w.write("\\f");
                // In the properties format these chars separate key from value or start a comment
                // line, so they are prefixed with a backslash.
                case '=', ':', '#', '!' -> {
                    w.write('\\');
                    w.write(c);
                }
                case ' ' -> {
                    // Only a space at index 0 is escaped, because load skips leading whitespace
                    // before a key or value; inner spaces in a value survive unescaped.
                    if (i == 0 && escapeLeadingSpace) {
                        w.write("\\ ");
                    } else {
                        w.write(' ');
                    }
                }
                default -> {
                    // Control chars not handled above and every char above 0x7E, including each
                    // half of a surrogate pair, become four hex digits taken from the char's 16
                    // bits, high nibble first.
                    if (c < 0x20 || c > 0x7e) {
                        w.write("\\u");
                        w.write(toHex((c >> 12) & 0xF));
                        w.write(toHex((c >> 8) & 0xF));
                        w.write(toHex((c >> 4) & 0xF));
                        w.write(toHex(c & 0xF));
                    } else {
                        w.write(c);
                    }
                }
            }
        }
    }

    /**
     * The mask keeps the index in 0..15 even if a caller passes a wider value.
     */
    private static char toHex(int nibble) {
        return "0123456789ABCDEF".charAt(nibble & 0xF);
    }

    /**
     * Obtém o valor de uma propriedade ou retorna o valor padrão. Se a instância
     * não foi inicializada, será inicializada automaticamente.
     */
    public static String get(String key, String def) {
        // ensureInit runs before the read lock is taken. If the read lock were already held,
        // loadFromDisk inside init could not take the write lock, because ReentrantReadWriteLock
        // does not upgrade read to write.
        ensureInit();
        lock.readLock().lock();
        try {
            // def is returned only when the key is absent; a key present with an empty string
            // returns the empty string.
            return props.getProperty(key, def);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Define o valor de uma propriedade. Se autoSave estiver habilitado, também
     * persiste o arquivo. Se a instância não foi inicializada, será inicializada
     * automaticamente antes da escrita.
     */
    public static void set(String key, String value) {
        ensureInit();
        lock.writeLock().lock();
        try {
            // Properties rejects a null key or value with a NullPointerException, which is raised
            // before anything is saved.
            props.setProperty(key, value);
            if (autoSave) {
                // The file is rewritten in defaultPriority order while this thread already holds
                // the write lock. A write error is logged, not thrown, so the in-memory value
                // stays changed even when the disk keeps the old one.
                try {
                    // grava seguindo a ordem de prioridade padrão
                    saveOrdered(defaultPriority());
                } catch (IOException e) {
                    log.error("Erro ao salvar propriedades em {}: {}", propsPath, e.getMessage(), e);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static boolean getBool(String key, boolean def) {
        // A missing key falls back to the text of def, so def is honoured. Any stored value other
        // than true, 1, yes or sim gives false, even when def is true; the words are
        // case-insensitive, so 'SIM' gives true and 'on' gives false.
        String v = get(key, Boolean.toString(def));
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v) || "sim".equalsIgnoreCase(v);
    }

    /**
     * Always stores 'true' or 'false', which getBool reads back as the same boolean.
     */
    public static void setBool(String key, boolean value) {
        set(key, Boolean.toString(value));
    }

    public static int getInt(String key, int def) {
        try {
            // Whitespace is trimmed before parsing, so ' 15 ' gives 15. Text like '15min', an
            // empty value or a number beyond int range returns def instead of throwing.
            return Integer.parseInt(get(key, Integer.toString(def)).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static void setInt(String key, int value) {
        set(key, Integer.toString(value));
    }

    public static void setAutoSave(boolean auto) {
        // Affects only later set calls; turning it back on does not save changes made while it was
        // off.
        autoSave = auto;
    }

    /** Loga todas as propriedades carregadas (mascarando valores sensíveis). */
    public static void logAllProperties() {
        logAllProperties(true);
    }

    /** Loga todas as propriedades carregadas. */
    public static void logAllProperties(boolean maskSensitive) {
        ensureInit();
        lock.readLock().lock();
        try {
            List<String> keys = new ArrayList<>(props.stringPropertyNames());
            // Sorted case-insensitively for reading, independent of the order the file uses.
            keys.sort(String.CASE_INSENSITIVE_ORDER);
            String pathInfo = propsPath != null ? propsPath.toString() : "N/A";
            StringBuilder sb = new StringBuilder();
            sb.append("Propriedades carregadas (").append(keys.size()).append(" entries) em ").append(pathInfo);
            for (String k : keys) {
                String v = props.getProperty(k);
                String out = maskSensitive ? maskIfSensitive(k, v) : (v == null ? "" : v);
                sb.append("\n").append(k).append("=").append(out);
            }
            sb.append("\n");
            // Built into one message so the whole dump is a single log entry.
            log.info(sb.toString());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A key counts as sensitive when its lowercase name contains one of the listed fragments, such
     * as internet.proxy.password through 'pass'. For sensitive keys, 'abcdef' gives 'ab****ef' and
     * 'abcde' gives 'ab****de', while four chars or fewer, including an empty value, give '****'.
     */
    private static String maskIfSensitive(String key, String value) {
        if (value == null) {
            return "";
        }
        if (key == null) {
            return value;
        }
        String lk = key.toLowerCase(Locale.ROOT);
        boolean sensitive = lk.contains("pass") || lk.contains("senha") || lk.contains("secret")
                || lk.contains("token") || lk.contains("key") || lk.contains("chave");
        if (!sensitive) {
            return value;
        }
        int len = value.length();
        if (len <= 4) {
            return "****";
        }
        int keep = 2;
        String start = value.substring(0, Math.min(keep, len));
        // Math.max with keep stops the tail from overlapping the kept head. Since len is above 4
        // here, it always equals len - keep; for example, 5 chars give start index 3.
        String end = value.substring(Math.max(len - keep, keep));
        return start + "****" + end;
    }

    /**
     * Same key order as the commented layout in saveWithComments. A set call therefore keeps that
     * order but drops the comment lines, and empty credentials come out as empty entries instead
     * of commented examples.
     */
    private static List<String> defaultPriority() {
        return Arrays.asList(
                SYNC_PORT,
                SYNC_INTERVALO_MINUTOS,
                SYNC_TAMANHO_LOTE_ENVIO,
                SYNC_TENANT,
                SYNC_PADRAO_SAIDA_TR,
                SYNC_IGNORAR_TAGS_REFORMA_TRIBUTARIA,
                SYNC_PROXY_SALVAR_ARQUIVO_ORIGINAL,
                SYNC_PROXY_SALVAR_ARQUIVO_CONVERTIDO,
                SYNC_PROXY_CONFIG,
                SYNC_PROXY_BASE_URL,
                SYNC_PROXY_ESTRATEGIA_ERRO,
                INTERNET_PROXY_ENABLED,
                INTERNET_PROXY_HOST,
                INTERNET_PROXY_PORT,
                INTERNET_PROXY_USERNAME,
                INTERNET_PROXY_PASSWORD,
                NFE_PASTAS_SINCRONIZACAO,
                NFE_PASTA_CONVERTIDO,
                NFE_PASTA_PROCESSAMENTO,
                NFE_PASTA_RELATORIO,
                NFE_CRIAR_TAG_VNF_TOT,
                CTE_PASTAS_SINCRONIZACAO,
                CTE_PASTA_CONVERTIDO,
                CTE_PASTA_PROCESSAMENTO,
                CTE_PASTA_RELATORIO,
                NFSE_PASTAS_SINCRONIZACAO,
                NFSE_PASTA_CONVERTIDO,
                NFSE_PASTA_PROCESSAMENTO,
                NFSE_PASTA_RELATORIO);
    }
}
