// Stand-in for the device's AndroidKeyStore (the "AndroidKeyStore" JCA provider), which Robolectric
// does not have. Keys are plain in-memory software keys from the platform's other providers; there
// is no hardware, no StrongBox and no user-authentication enforcement.
package dev.selvezo.pult.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final long serialVersionUID = 1L;
  public static final String NAME = "AndroidKeyStore";

  /** One entry per alias: a secret key, or a private key with its public-key certificate. */
  private record Entry(Key key, Certificate cert, Date created) {}

  /** Shared by every KeyStore instance of the stand-in; cleared by install/uninstall. */
  private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore");
    putService(new Svc(this, "KeyStore", NAME, StoreSpi.class, StoreSpi::new));
    putService(new Svc(this, "KeyGenerator", "AES", AesSpi.class, AesSpi::new));
    putService(new Svc(this, "KeyPairGenerator", "EC", EcSpi.class, EcSpi::new));
  }

  /** Registers a fresh stand-in (removing any earlier one) with an empty store. */
  public static synchronized void install() {
    uninstall();
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  /** Removes the stand-in from Security and forgets every stored key. */
  public static synchronized void uninstall() {
    Security.removeProvider(NAME);
    ENTRIES.clear();
  }

  /** Creates the Spi directly, so no class-name lookup through another class loader. */
  private static final class Svc extends Provider.Service {
    private final Supplier<Object> factory;

    Svc(Provider p, String type, String alg, Class<?> impl, Supplier<Object> factory) {
      super(p, type, alg, impl.getName(), null, null);
      this.factory = factory;
    }

    @Override
    public Object newInstance(Object constructorParameter) {
      return factory.get();
    }
  }

  /** The first registered provider other than this stand-in that offers type/algorithm. */
  private static Provider software(String type, String algorithm) {
    for (Provider p : Security.getProviders()) {
      if (!(p instanceof AndroidKeyStoreStandIn) && !NAME.equals(p.getName())
          && p.getService(type, algorithm) != null) {
        return p;
      }
    }
    throw new ProviderException("No software provider for " + type + "." + algorithm);
  }

  private static KeyGenParameterSpec checkSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
    }
    KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
    // Always throws here, as on a device without StrongBox; on a device that has one, Android's
    // keystore would make the key in StrongBox.
    if (spec.isStrongBoxBacked()) {
      throw new StrongBoxUnavailableException("No StrongBox on this device");
    }
    return spec;
  }

  /** A certificate that only carries a public key; it has no encoding and no signature. */
  public static final class PublicKeyCertificate extends Certificate {
    private static final long serialVersionUID = 1L;
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
      super("AndroidKeyStoreStandIn");
      this.publicKey = publicKey;
    }

    @Override public PublicKey getPublicKey() { return publicKey; }

    @Override public byte[] getEncoded() throws CertificateEncodingException {
      throw new CertificateEncodingException("Stand-in certificate has no encoding");
    }

    @Override public void verify(PublicKey key) throws SignatureException {
      throw new SignatureException("Stand-in certificate carries no signature");
    }

    @Override public void verify(PublicKey key, String sigProvider) throws SignatureException {
      verify(key);
    }

    @Override public String toString() {
      return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
    }
  }

  /** In-memory KeyStore over ENTRIES; loading and storing do nothing. */
  public static final class StoreSpi extends KeyStoreSpi {
    public StoreSpi() {}

    /**
     * Android's keystore rejects a non-null stream or password here with IllegalArgumentException;
     * this stub ignores both.
     */
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public void engineLoad(java.security.KeyStore.LoadStoreParameter param) {}

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("AndroidKeyStore stand-in is in memory only");
    }

    /**
     * Android's keystore hands back keys whose material cannot be exported; this returns the plain
     * software key itself.
     */
    @Override public Key engineGetKey(String alias, char[] password) {
      Entry e = ENTRIES.get(alias);
      return e == null ? null : e.key();
    }

    /**
     * Android's keystore returns a signed X.509 certificate here; this one has no encoding and
     * fails every verify.
     */
    @Override public Certificate engineGetCertificate(String alias) {
      Entry e = ENTRIES.get(alias);
      return e == null ? null : e.cert();
    }

    @Override public java.security.KeyStore.Entry engineGetEntry(
        String alias, java.security.KeyStore.ProtectionParameter protection) {
      Entry e = ENTRIES.get(alias);
      if (e == null) return null;
      if (e.key() instanceof SecretKey) {
        return new java.security.KeyStore.SecretKeyEntry((SecretKey) e.key());
      }
      return new java.security.KeyStore.PrivateKeyEntry(
          (PrivateKey) e.key(), new Certificate[] {e.cert()});
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate c = engineGetCertificate(alias);
      return c == null ? null : new Certificate[] {c};
    }

    @Override public Date engineGetCreationDate(String alias) {
      Entry e = ENTRIES.get(alias);
      return e == null ? null : new Date(e.created().getTime());
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain)
        throws KeyStoreException {
      if (key instanceof SecretKey) {
        ENTRIES.put(alias, new Entry(key, null, new Date()));
      } else if (key instanceof PrivateKey && chain != null && chain.length > 0) {
        ENTRIES.put(alias, new Entry(key, new PublicKeyCertificate(chain[0].getPublicKey()),
            new Date()));
      } else {
        throw new KeyStoreException("Unsupported key entry for " + alias);
      }
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("Encoded key entries are not supported");
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
      // Android's keystore accepts trusted certificate entries; this stub refuses them, so
      // engineIsCertificateEntry is always false.
      throw new KeyStoreException("Certificate entries are not supported");
    }

    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
    }

    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

    @Override public int engineSize() { return ENTRIES.size(); }

    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) {
      for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
        if (cert != null && cert == e.getValue().cert()) return e.getKey();
      }
      return null;
    }
  }

  /** KeyGenerator "AES": a software AES key of the spec's size (256 when unset), kept under its alias. */
  public static final class AesSpi extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    public AesSpi() {}

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      KeyGenParameterSpec s = checkSpec(params);
      int size = s.getKeySize();
      if (size != -1 && size != 128 && size != 192 && size != 256) {
        throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
      }
      // The spec's purposes, block modes, paddings and authentication settings are not used here;
      // Android's keystore enforces them whenever the key is used.
      this.spec = s;
      this.random = random;
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("Initialise with a KeyGenParameterSpec");
    }

    @Override protected void engineInit(int keysize, SecureRandom random) {
      throw new IllegalStateException("Initialise with a KeyGenParameterSpec");
    }

    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialised");
      try {
        KeyGenerator g = KeyGenerator.getInstance("AES", software("KeyGenerator", "AES"));
        // Android's keystore makes a 128-bit AES key when the spec sets no size; this stub makes a
        // 256-bit one.
        int size = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
        if (random == null) g.init(size); else g.init(size, random);
        SecretKey key = g.generateKey();
        ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null, new Date()));
        return key;
      } catch (java.security.GeneralSecurityException e) {
        throw new ProviderException("AES key generation failed", e);
      }
    }
  }

  /** KeyPairGenerator "EC": a software secp256r1 pair, kept under the spec's alias. */
  public static final class EcSpi extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    public EcSpi() {}

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      KeyGenParameterSpec s = checkSpec(params);
      AlgorithmParameterSpec curve = s.getAlgorithmParameterSpec();
      // Android's keystore also accepts P-224, P-384 and P-521; this stub takes only the 256-bit
      // curve.
      if (curve != null) {
        String name = curve instanceof ECGenParameterSpec ? ((ECGenParameterSpec) curve).getName() : "";
        if (!name.equalsIgnoreCase("secp256r1") && !name.equalsIgnoreCase("prime256v1")
            && !name.equalsIgnoreCase("P-256")) {
          throw new InvalidAlgorithmParameterException("Only secp256r1 is supported: " + curve);
        }
      }
      if (s.getKeySize() != -1 && s.getKeySize() != 256) {
        throw new InvalidAlgorithmParameterException("Only 256-bit EC keys: " + s.getKeySize());
      }
      this.spec = s;
      this.random = random;
    }

    @Override public void initialize(int keysize, SecureRandom random) {
      throw new InvalidParameterException("Initialise with a KeyGenParameterSpec");
    }

    @Override public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("Not initialised");
      try {
        KeyPairGenerator g =
            KeyPairGenerator.getInstance("EC", software("KeyPairGenerator", "EC"));
        ECGenParameterSpec curve = new ECGenParameterSpec("secp256r1");
        if (random == null) g.initialize(curve); else g.initialize(curve, random);
        KeyPair pair = g.generateKeyPair();
        ENTRIES.put(spec.getKeystoreAlias(),
            new Entry(pair.getPrivate(), new PublicKeyCertificate(pair.getPublic()), new Date()));
        return pair;
      } catch (java.security.GeneralSecurityException e) {
        throw new ProviderException("EC key generation failed", e);
      }
    }
  }
}
