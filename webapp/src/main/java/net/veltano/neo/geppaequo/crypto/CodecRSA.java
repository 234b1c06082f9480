/*
 * Encrypts strings with an RSA public key and decrypts them with the matching private key, both
 * taken from a keystore named by the geppaequo config. getKeyPair first asks JNDI for a keystore
 * service and, when that lookup fails, loads geppaequo.keystore.jks from the user's .ssh
 * directory. Ciphertext travels as hex characters, two per byte, so the output of encrypt is the
 * form decrypt expects.
 */
package net.veltano.neo.geppaequo.crypto;

import com.sap.cloud.crypto.keystore.api.KeyStoreService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.enterprise.inject.Any;
import javax.inject.Singleton;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.config.geppaequo.GeppaequoConfig;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Any
public class CodecRSA implements Codec {

    private static final Logger log = LoggerFactory.getLogger(CodecRSA.class);

    private final KeyPair        keyPair;
    private final Cipher         cipher;

    private final Charset        utf8Charset   = StandardCharsets.UTF_8;

    /**
     * Returns null instead of throwing on any failure, such as a missing config, a missing
     * keystore file, a wrong password or a null certificate, and logs the cause, so construction
     * still succeeds.
     */
    private static KeyPair getKeyPair() {
        GeppaequoConfig config = ConfigRegistry.CONFIG_REGISTRY.getConfig(GeppaequoConfig.class);
        KeyPair keyPair = null;
        try {
            String lookupKey =  "java:comp/env/KeyStoreService";
            char [] keyStorePwd = config.getKeyStorePwd().toCharArray();
            KeyStore ks;
            try {
                Context context = new InitialContext();
                KeyStoreService keystoreService = (KeyStoreService) context.lookup(lookupKey);
                log.info("keystoreService : {}", keystoreService);
                ks = keystoreService.getKeyStore("geppaequo.keystore", keyStorePwd);
            } catch (NamingException jne) {
                log.info("no "+lookupKey+" in JNDI. Looking for a \"geppaequo.keystore.jks\" file in user .ssh directory.");
                ks = KeyStore.getInstance("JKS");
                File sshDir = new File(System.getProperty("user.home"), ".ssh");
                File ksFile = new File(sshDir, "geppaequo.keystore.jks");
                ks.load(new FileInputStream(ksFile), keyStorePwd);
            }
            log.info("geppaequo.keystore : {}", ks);
            // The key has its own password, separate from the store password used to open the
            // keystore.
            Key key = ks.getKey(config.getKeyAlias(), config.getKeyPwd().toCharArray());
            log.info("key : {}", key);
            if ((key == null) || !(key instanceof PrivateKey)) {
                throw new Exception("no key found for alias ["+config.getKeyAlias()+"], or not a private key : [\n" + (key != null ? key.toString() : "null") + "\n]");
            }
            Certificate cert = ks.getCertificate(config.getKeyAlias());
            log.info("cert : {}", cert );
            PublicKey publicKey = cert.getPublicKey();
            log.info("publicKey : {}", publicKey );
            keyPair = new KeyPair(publicKey, (PrivateKey) key);
            log.info("keyPair : {}", keyPair );
        } catch (Exception e) {
            log.error("keyPair : null", e);
            keyPair = null;
        }
        return keyPair;
    }

    /**
     * getKeyPair is static so it can run as the argument of this(...), before the instance exists.
     */
    public CodecRSA() throws Exception {
        this(getKeyPair());
    }

    public CodecRSA(KeyPair keyPair) throws Exception {
        this.keyPair = keyPair;
        this.cipher = Cipher.getInstance("RSA");
    }

    /**
     * Synchronized because the one shared Cipher is re-initialised on each call; an init and
     * doFinal interleaved from two threads would mix modes or keys.
     */
    @Override
    public synchronized char[] encrypt(String property) throws Exception {
        PublicKey pubKey = keyPair.getPublic();
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        // The text is UTF-8 encoded and sent as a single RSA block, so input longer than the key
        // allows makes doFinal throw.
        byte[] encrypted = cipher.doFinal(property.getBytes(utf8Charset));
        return Hex.encodeHex(encrypted);
    }

    @Override
    public synchronized String decrypt(char[] property) throws Exception {
        PrivateKey priKey = keyPair.getPrivate();
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        // decodeHex throws on an odd number of characters or on non-hex digits before any
        // decryption happens.
        byte[] decrypted = cipher.doFinal(Hex.decodeHex(property));
        return new String(decrypted, utf8Charset);
    }

}
