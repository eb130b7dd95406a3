// Stand-in for Android's AndroidKeyStore, which Robolectric does not have: a JCA provider named
// "AndroidKeyStore" with the KeyStore "AndroidKeyStore" and the KeyGenerator "AES". A generated key is
// a random 256-bit AES key kept in memory under the alias of its KeyGenParameterSpec. The tests
// register it (Security.addProvider) before the activity starts.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  /**
   * Keys live in one static in-memory map shared by every instance and lost when the JVM exits,
   * unlike Android's keystore, which keeps them on the device across app restarts.
   */
  private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  private static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyGenParameterSpec)spec).getKeystoreAlias();
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

    /**
     * The key is always 32 random bytes, whatever size the spec asks for, and getEncoded exposes
     * them. Android's keystore keeps secret key material inside the keystore and gives null from
     * getEncoded.
     */
    @Override protected SecretKey engineGenerateKey() {
      byte[] data = new byte[32];
      new SecureRandom().nextBytes(data);
      SecretKey key = new SecretKeySpec(data, "AES");
      keys.put(alias, key);
      return key;
    }
  }

  /** Only what the app calls is kept: load, containsAlias and getKey. */
  private static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream input, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
    @Override public int engineSize() { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate certificate) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream output, char[] password) { throw new UnsupportedOperationException(); }
  }
}
