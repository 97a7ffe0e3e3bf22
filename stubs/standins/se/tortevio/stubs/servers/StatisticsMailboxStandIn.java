// Stand-in for the statistics mailbox named by the system parameter STATISTICS_MAILBOX_SERVER (see README).
package se.tortevio.stubs.servers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plays the statistics mailbox on a port of 127.0.0.1 with the statistics key pair of this
 * project: the AES key comes with the submission encrypted for the public key, and the signature
 * over the IV and data must verify with it. The submission is decrypted, inflated and kept as a
 * JSON file; the answer is OK, or what was wrong with it.
 */
public class StatisticsMailboxStandIn {

    private final int port;
    private final File folder;
    private Server server;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    public StatisticsMailboxStandIn(int port, File privateKeyFile, File publicKeyFile, File folder)
            throws IOException, GeneralSecurityException {
        this.port = port;
        this.folder = folder;
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile.toPath())));
        publicKey = rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKeyFile.toPath())));
    }

    public void start() throws Exception {
        server = StandInServers.serve(port, null, this::submit);
        System.out.println("Statistics mailbox stand-in on 127.0.0.1:" + getPort());
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return StandInServers.port(server);
    }

    public File getFolder() {
        return folder;
    }

    private void submit(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String data = StandInServers.formField(request, "data");
        if (!"/submitStatistics".equals(request.getRequestURI()) || data == null) {
            StandInServers.sendText(response, 400, "A POST to /submitStatistics with a data part is needed");
            return;
        }
        JsonNode submission = new ObjectMapper().readTree(data);
        try {
            byte[] ivAndData = Base64.getDecoder().decode(submission.path("data").asText());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(ivAndData);
            if (!signature.verify(Base64.getDecoder().decode(submission.path("signature").asText()))) {
                StandInServers.sendText(response, 200, "SIGNATURE NOT VALID");
                return;
            }
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] key = rsa.doFinal(Base64.getDecoder().decode(submission.path("key").asText()));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(ivAndData, 16)));
            byte[] compressed = aes.doFinal(ivAndData, 16, ivAndData.length - 16);
            JsonNode statistics;
            try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
                statistics = new ObjectMapper().readTree(IOUtils.toByteArray(in));
            }
            File file = new File(folder, "statistics-" + System.currentTimeMillis() + ".json");
            folder.mkdirs();
            new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, statistics);
            System.out.println("Statistics mailbox: version " + submission.path("version").asText() + " kept in " + file.getPath());
            StandInServers.sendText(response, 200, "OK");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            StandInServers.sendText(response, 200, "NOT READABLE: " + e.getMessage());
        }
    }
}
