/*
 * Serves the keys and certificates the server uses. For the central manager, a signing request
 * comes out as a string, and the CA and communication certificates go in as PEM text. The
 * communication key and certificate can then be read. The in-store chain is returned as an
 * Optional, so callers must handle its absence.
 */
package se.tortevio.esl.ssl;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.Optional;

/**
 * Keys and certificates of the server: the in-store web certificate, the RMI key and the key pair
 * and certificates for the central manager connection.
 */
public interface CryptographyService {

    Optional<Certificate[]> getWebInstoreCertificateChain();

    File getCentralManagerKeyStore();

    void generateRmiKey();

    String getCentralManagerCsr();

    void setCentralManagerCaCertificate(String pem);

    void setCentralManagerCommunicationCertificate(String pem);

    Key getCentralManagerCommunicationPrivateKey();

    Certificate getCentralManagerCommunicationCertificate();

    Certificate getCaCertificate();

    Certificate getWebInstoreCertificate();

    KeyPair getWebInstoreKeyPair();
}
