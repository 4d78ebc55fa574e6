/*
 * Holds the vault's keystore keys and turns them into ready-to-use ciphers, signatures and an
 * encrypted string store. Seed callers call createSeedKey once, then take ciphers from
 * seedEncryptCipher and seedDecryptCipher, passing the encrypt cipher's IV back in to decrypt. The
 * bio key pair is created lazily the first time bioPublicHex finds no usable certificate, and
 * bioSignature then signs with its private half. The store key is likewise created on the first
 * storePut or storeGet, and each stored value takes two preference entries, a ciphertext and an
 * IV.
 */
package dev.selvezo.pult;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;

/**
 * AndroidKeyStore-held keys plus AES/GCM helpers for the vault.
 *
 * <p>Three keys: an AES seed key authorised per use by strong biometrics or
 * the device credential, an EC signing key authorised by strong biometrics,
 * and an AES store key encrypting values kept in shared preferences. The
 * seed and bio keys prefer StrongBox and fall back silently when it is
 * unavailable.
 */
@SuppressWarnings({
  "deprecation",
  "PMD.UnnecessaryBoxing",
  "PMD.ShortClassName",
  "PMD.AvoidFinalLocalVariable",
  "PMD.GuardLogStatementJavaUtil",
  "rawtypes",
  "PMD.AvoidInstantiatingObjectsInLoops",
  "PMD.TooManyMethods",
  "PMD.OnlyOneReturn",
  "PMD.ConsecutiveLiteralAppends",
  "PMD.CyclomaticComplexity",
  "PMD.CognitiveComplexity",
  "PMD.EmptyMethodInAbstractClassShouldBeAbstract",
  "PMD.NonThreadSafeSingleton",
  "PMD.UseTryWithResources",
  "PMD.ReturnEmptyCollectionRatherThanNull",
  "PMD.ClassNamingConventions",
  "PMD.LawOfDemeter",
  "PMD.LongVariable",
  "PMD.ShortVariable",
  "PMD.DataClass",
  "PMD.AvoidCatchingGenericException",
  "PMD.ShortMethodName",
  "PMD.TooManyStaticImports",
  "unchecked",
  "deprecation",
  "PMD.UnnecessaryBoxing",
  "PMD.ShortClassName",
  "PMD.AvoidFinalLocalVariable",
  "PMD.GuardLogStatementJavaUtil",
  "rawtypes",
  "PMD.AvoidInstantiatingObjectsInLoops",
  "PMD.TooManyMethods",
  "PMD.OnlyOneReturn",
  "PMD.ConsecutiveLiteralAppends",
  "PMD.CyclomaticComplexity",
  "PMD.CognitiveComplexity",
  "PMD.EmptyMethodInAbstractClassShouldBeAbstract",
  "PMD.NonThreadSafeSingleton",
  "PMD.UseTryWithResources",
  "PMD.ReturnEmptyCollectionRatherThanNull",
  "PMD.ClassNamingConventions",
  "PMD.LawOfDemeter",
  "PMD.LongVariable",
  "PMD.ShortVariable",
  "PMD.DataClass",
  "PMD.AvoidCatchingGenericException",
  "PMD.ShortMethodName",
  "PMD.TooManyStaticImports"
})
public final class KeyVault {
  @Deprecated public static final String PREFS = "pult_vault";
  @Deprecated public static final String SEED_ALIAS = "pult_seed";
  @Deprecated public static final String BIO_ALIAS = "pult_bio";
  // The store key is generated without any user-authentication requirement, so storeGet and
  // storePut never need a biometric or credential prompt.
  @Deprecated public static final String STORE_ALIAS = "pult_store";

  @Deprecated public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  @Deprecated public static final String TRANSFORMATION = "AES/GCM/NoPadding";
  // Every decrypt spec passes this tag length, and it has to match the tag length the ciphertext
  // was produced with or doFinal fails.
  @Deprecated public static final int TAG_BITS = 128;

  // Supplies the preference-name and Base64 helpers that storePut, storeGet and storeDelete share,
  // so the three always agree on entry names and encoding.
  private static final Companion Companion = new Companion(null);

  private final KeyStore keyStore;
  private final SharedPreferences prefs;

  public KeyVault(Context context) {
    try {
      this.prefs =
          context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // A KeyStore must be loaded before getKey, getCertificate or containsAlias can be called on
      // it, and AndroidKeyStore takes no input stream, hence load(null).
      this.keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
      this.keyStore.load(null);
    } catch (final Throwable t) {
      // Failures, checked ones included, leave the constructor unwrapped through sneakyThrow.
      throw sneakyThrow(t);
    }
  }

  /** SEC1-compressed hex of the bio public key, creating it first if absent. */
  public String bioPublicHex() {
    try {
      // getCertificate answers null when the alias has no entry, which sends the next lines into
      // key generation.
      final var cert = keyStore.getCertificate(BIO_ALIAS);
      final var pub = cert != null ? cert.getPublicKey() : null;
      // A missing certificate or a public key that is not EC both lead to generating a fresh pair
      // under the bio alias.
      final var ecPub = pub instanceof ECPublicKey ? (ECPublicKey) pub : generateBioKey();
      return DeviceSig.INSTANCE.publicHex(ecPub);
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** An initialised SHA256withECDSA signature over the bio private key,
   *  still to be authorised by the user. */
  public Signature bioSignature()
      throws BioKeyMissingException, InvalidKeyException, KeyStoreException,
          NoSuchAlgorithmException, UnrecoverableKeyException {
    final var sig = java.security.Signature.getInstance("SHA256withECDSA");
    // Keystore entries carry no password, so null is passed, and a missing alias makes getKey
    // return null, which maps to BioKeyMissingException.
    final var priv = keyStore.getKey(BIO_ALIAS, null);
    if (!(priv instanceof PrivateKey)) throw new BioKeyMissingException();
    sig.initSign((PrivateKey) priv);
    return sig;
  }

  /** Creates a fresh seed key, replacing any existing one. */
  public void createSeedKey()
      throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
          NoSuchProviderException {
    // Deleting first means the old seed key is gone even if generation below throws, and anything
    // encrypted under the old key can no longer be decrypted.
    deleteSeedKey();
    try {
      // Devices without StrongBox reject generation with StrongBoxUnavailableException, and the
      // retry uses the same spec without StrongBox.
      generateSeedKey(true);
    } catch (StrongBoxUnavailableException e) {
      generateSeedKey(false);
    }
  }

  public void deleteBioKey() throws KeyStoreException {
    // The containsAlias check turns deletion of an absent key into a no-op.
    if (keyStore.containsAlias(BIO_ALIAS)) keyStore.deleteEntry(BIO_ALIAS);
  }

  public void deleteSeedKey() throws KeyStoreException {
    if (keyStore.containsAlias(SEED_ALIAS)) keyStore.deleteEntry(SEED_ALIAS);
  }

  /** A decrypt cipher over the seed key; its use needs user authentication. */
  public Cipher seedDecryptCipher(byte[] iv)
      throws SeedKeyMissingException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
          NoSuchPaddingException {
    final var cipher = Cipher.getInstance(TRANSFORMATION);
    // The IV must be the one the matching encrypt cipher reported, and seedKey throws
    // SeedKeyMissingException before init when createSeedKey has not run.
    cipher.init(Cipher.DECRYPT_MODE, seedKey(), new GCMParameterSpec(TAG_BITS, iv));
    return cipher;
  }

  public Cipher seedEncryptCipher()
      throws SeedKeyMissingException, InvalidKeyException, KeyStoreException,
          NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException {
    final var cipher = Cipher.getInstance(TRANSFORMATION);
    // No IV is supplied, so the keystore picks one; the caller must read cipher.getIV() after
    // encrypting and keep it for seedDecryptCipher.
    cipher.init(Cipher.ENCRYPT_MODE, seedKey());
    return cipher;
  }

  public void storeDelete(final String keyPart) {
    // Both entries go in one editor, so the in-memory preferences lose them together; apply writes
    // to disk asynchronously.
    prefs.edit()
        .remove(Companion.ctName(keyPart))
        .remove(Companion.ivName(keyPart))
        .apply();
  }

  /** Decrypts a stored value; an undecryptable entry is dropped and reads as null. */
  public String storeGet(final String keyPart) {
    try {
      final var ctString = prefs.getString(Companion.ctName(keyPart), null);
      // A missing ciphertext or a missing IV each read as null, and in that case nothing is
      // deleted.
      if (ctString == null) return null;
      final var ivString = prefs.getString(Companion.ivName(keyPart), null);
      if (ivString == null) return null;
      try {
        final var cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(
            Cipher.DECRYPT_MODE,
            storeKey(),
            new GCMParameterSpec(TAG_BITS, Companion.fromBase64(ivString)));
        return new String(
            cipher.doFinal(Companion.fromBase64(ctString)), Charsets.UTF_8);
      } catch (final Exception e) {
        // AEADBadTagException from a damaged value or a replaced store key,
        // IllegalArgumentException from malformed Base64, and GeneralSecurityException subclasses
        // thrown while obtaining the store key all lead to deleting the entry and answering null.
        if (e instanceof GeneralSecurityException || e instanceof IllegalArgumentException) {
          storeDelete(keyPart);
          return null;
        }
        // Any other exception is rethrown and leaves through sneakyThrow below.
        throw e;
      }
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public void storePut(final String keyPart, final String value) {
    try {
      final var cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, storeKey());
      // GCM appends its 16-byte tag to the ciphertext, so "hello" (5 bytes) becomes 21 bytes,
      // which Base64 turns into 28 characters.
      final var ct = cipher.doFinal(value.getBytes(Charsets.UTF_8));
      // getIV is read from the same cipher after encryption, and both entries go in one editor so
      // the ciphertext and its IV are applied together.
      prefs.edit()
          .putString(Companion.ctName(keyPart), Companion.toBase64(ct))
          .putString(Companion.ivName(keyPart), Companion.toBase64(cipher.getIV()))
          .apply();
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** Generates the bio key pair, falling back from StrongBox when it is
   *  unavailable. */
  private ECPublicKey generateBioKey()
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
          NoSuchProviderException {
    try {
      // Same StrongBox-then-fallback pattern as createSeedKey, but without deleting any old entry
      // first.
      return makeBioKey(true);
    } catch (StrongBoxUnavailableException e) {
      return makeBioKey(false);
    }
  }

  private static ECPublicKey makeBioKey(boolean strongBox)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
          NoSuchProviderException {
    // An authentication timeout of 0 means every signature needs its own strong-biometric prompt;
    // unlike the seed key, the device credential is not accepted.
    final var spec =
        new KeyGenParameterSpec.Builder(BIO_ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            // A biometric enrolment change permanently invalidates the key.
            .setInvalidatedByBiometricEnrollment(true)
            .setIsStrongBoxBacked(strongBox)
            .build();
    final var generator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
    generator.initialize(spec);
    // The pair is stored under BIO_ALIAS as it is generated, and only the public half is returned,
    // which for an EC generator is an ECPublicKey.
    final var pub = generator.generateKeyPair().getPublic();
    return (ECPublicKey) pub;
  }

  private void generateSeedKey(final boolean strongBox)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
          NoSuchProviderException {
    // Each use needs strong biometrics or the device credential; a biometric
    // enrolment change permanently invalidates the key.
    final var spec =
        new KeyGenParameterSpec.Builder(
                SEED_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG
                    | KeyProperties.AUTH_DEVICE_CREDENTIAL)
            .setInvalidatedByBiometricEnrollment(true)
            .setIsStrongBoxBacked(strongBox)
            .build();
    final var generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    generator.init(spec);
    // The returned key object is discarded; later callers reach the key through seedKey by alias.
    generator.generateKey();
  }

  private SecretKey seedKey()
      throws SeedKeyMissingException, KeyStoreException, NoSuchAlgorithmException,
          UnrecoverableKeyException {
    final var key = keyStore.getKey(SEED_ALIAS, null);
    // A null or non-secret entry means createSeedKey has not run or the key was deleted, and that
    // case is signalled as SeedKeyMissingException.
    if (!(key instanceof SecretKey)) throw new SeedKeyMissingException();
    return (SecretKey) key;
  }

  private SecretKey storeKey()
      throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
          NoSuchProviderException, UnrecoverableKeyException {
    final var existing = keyStore.getKey(STORE_ALIAS, null);
    // An existing store key is reused, so values written earlier stay decryptable.
    if (existing instanceof SecretKey) return (SecretKey) existing;
    final var generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    // No authentication or StrongBox options are set, so this key is usable at any time from the
    // TEE-backed keystore.
    generator.init(
        new KeyGenParameterSpec.Builder(
                STORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
    return generator.generateKey();
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original throwable leaves unchanged; the
    // RuntimeException return type lets callers write throw sneakyThrow(t) to end a branch.
    throw (T) thrown;
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {}

    public String ctName(final String keyPart) {
      // For example, "pin" gives the preference name "pin.ct", and ivName gives "pin.iv".
      return keyPart + ".ct";
    }

    public byte[] fromBase64(String value) {
      // NO_WRAP matches toBase64, and malformed input throws IllegalArgumentException, which
      // storeGet treats as a corrupt entry.
      return Base64.decode(value, Base64.NO_WRAP);
    }

    public String ivName(final String keyPart) {
      return keyPart + ".iv";
    }

    public String toBase64(byte[] bytes) {
      return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
  }
}
