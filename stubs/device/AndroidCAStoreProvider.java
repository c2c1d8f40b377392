// Stand-in for the phone's CA store: a security provider offering KeyStore type "AndroidCAStore",
// which the JVM lacks. Loading it reads the certificates of the trust store that the build points
// the JVM at (javax.net.ssl.trustStore); stubs/device/java.security registers it.
package stubs.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public final class AndroidCAStoreProvider extends Provider {
    public AndroidCAStoreProvider() {
        super("DrugVpnStubCAStore", "1.0", "the phone's CA store, read from the JVM's trust store");
        put("KeyStore.AndroidCAStore", Store.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        private KeyStore trusted;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            char[] storePassword = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trusted = KeyStore.getInstance("PKCS12");
                trusted.load(in, storePassword);
            } catch (GeneralSecurityException error) {
                throw new IOException(error);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return trusted.aliases();
            } catch (KeyStoreException error) {
                return Collections.emptyEnumeration();
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return trusted.getCertificate(alias);
            } catch (KeyStoreException error) {
                return null;
            }
        }

        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("read-only"); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("read-only"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("read-only"); }
        @Override public void engineDeleteEntry(String alias) throws KeyStoreException { throw new KeyStoreException("read-only"); }
        /**
         * Android's AndroidCAStore counts its CA certificates, finds each alias and reports it as
         * a certificate entry; this stub answers false or 0 for every alias, so only aliases() and
         * getCertificate reveal what it holds.
         */
        @Override public boolean engineContainsAlias(String alias) { return false; }
        @Override public int engineSize() { return 0; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("read-only"); }
    }
}
