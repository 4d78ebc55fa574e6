/*
 * Keeps two EC P-256 key pairs in the Android Keystore under separate aliases, one for ECDSA
 * signing and one for ECDH agreement, and offers signing, agreement, a public identity and
 * deletion on them. Every public operation goes through keys(), which loads the pair by alias from
 * a lazily opened store or generates it when the entry or its certificate is missing, so the first
 * call on a fresh device creates the keys. Generation tries StrongBox first and falls back to
 * ordinary Keystore backing. Signatures and public points are converted to raw formats through
 * DeviceSig, and checked exceptions escape unwrapped through sneakyThrow.
 */
package dev.selvezo.pult;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

import javax.crypto.KeyAgreement;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Ключи устройства в Android Keystore.
 *
 * Два ключа с РАЗНЫМ назначением: подписная личность и транспортный ключ согласования.
 *
 * Ключи генерируются БЕЗ биометрического гейта: ни чтение публичного ключа, ни подписание,
 * ни согласование не требуют UI.
 */
public final class DeviceKeys {

    @Deprecated
    public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    @Deprecated
    public static final String SIGN_ALIAS = "pult_room_sign";
    @Deprecated
    public static final String AGREE_ALIAS = "pult_room_agree";

    /**
     * Пара ключей (приватный + публичный EC) из Android Keystore.
     */
    public static final class Keys {
        private final PrivateKey privateKey;
        private final ECPublicKey publicKey;

        public Keys(PrivateKey privateKey, ECPublicKey publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public PrivateKey getPrivate() { return privateKey; }
        public ECPublicKey getPublic() { return publicKey; }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) { this(); }

        private Companion() {}
    }

    private static final Companion Companion = new Companion();

    /** открыть Android Keystore. */
    public static KeyStore androidKeyStore() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded before use and takes no stream or
            // password, hence load(null).
            store.load(null);
            return store;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Opened at most once per instance, on the first key lookup, and shared by all later calls;
     * constructing DeviceKeys does not touch the keystore.
     */
    private final Lazy<KeyStore> storeLazy = LazyKt.lazy(() -> {
        return androidKeyStore();
    });
    private final String signAlias;
    private final String agreeAlias;

    public DeviceKeys() { this(SIGN_ALIAS, AGREE_ALIAS); }

    public DeviceKeys(String signAlias, String agreeAlias) {
        this.signAlias = signAlias;
        this.agreeAlias = agreeAlias;
    }

    /** бит 1 маски — алиас подписи по умолчанию, бит 2 — алиас согласования по умолчанию. */
    public DeviceKeys(String signAlias, String agreeAlias, int defaults, DefaultConstructorMarker marker) {
        // Each set bit replaces the passed alias with its default: defaults = 2 keeps the given
        // signAlias and uses "pult_room_agree", while 3 ignores both arguments.
        this((defaults & 1) != 0 ? "pult_room_sign" : signAlias,
                (defaults & 2) != 0 ? "pult_room_agree" : agreeAlias);
    }

    private KeyStore getStore() { return storeLazy.getValue(); }

    /** ключи по алиасу: есть — берём, нет — генерируем (не требует биометрии). */
    private Keys keys(String alias, int purpose) {
        try {
            PrivateKey priv = null;
            // Entries carry no password, hence null; a missing alias yields null and leads to
            // generation.
            Key key = getStore().getKey(alias, null);
            if (key instanceof PrivateKey) priv = (PrivateKey) key;
            ECPublicKey pub = null;
            // The public half comes from the entry's certificate; if it is absent or not an EC
            // key, the pair counts as missing and a new one is generated under the same alias.
            if (priv != null) {
                Certificate cert = getStore().getCertificate(alias);
                if (cert != null && cert.getPublicKey() instanceof ECPublicKey)
                    pub = (ECPublicKey) cert.getPublicKey();
            }
            if (priv != null && pub != null) return new Keys(priv, pub);
            return generate(alias, purpose);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private Keys generate(String alias, int purpose)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
                   NoSuchProviderException {
        KeyPair pair;
        try {
            // StrongBoxUnavailableException means the device lacks StrongBox, so the spec is
            // rebuilt without that flag; any other generation failure propagates.
            pair = makePair(alias, purpose, true);   // StrongBox — защищённый элемент устройства
        } catch (StrongBoxUnavailableException e) {
            pair = makePair(alias, purpose, false);  // нет StrongBox → TEE внутри AndroidKeyStore
        }
        // ключ только что создан нами же — подтип гарантирован
        ECPublicKey pub = (ECPublicKey) pair.getPublic();
        return new Keys(pair.getPrivate(), pub);
    }

    private static KeyPair makePair(String alias, int purpose, boolean strongBox)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
                   NoSuchProviderException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, purpose)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));  // NIST P-256
        // SHA-256 is authorized only for signing keys, matching the SHA256withECDSA used in sign;
        // agreement keys need no digest.
        if (purpose == KeyProperties.PURPOSE_SIGN) {
            builder.setDigests(KeyProperties.DIGEST_SHA256);
        }
        if (strongBox) builder.setIsStrongBoxBacked(true);
        KeyGenParameterSpec spec = builder.build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    /** подписать байты ключом личности; нет ключа — сгенерировать.
     *  Подпись в сыром r||s (64 байта). */
    public byte[] sign(byte[] data) {
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keys(signAlias, KeyProperties.PURPOSE_SIGN).getPrivate());
            signer.update(data);
            // The Keystore returns a DER signature; derToRaw turns it into 64 bytes, 32 for r and
            // 32 for s.
            return DeviceSig.INSTANCE.derToRaw(signer.sign());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** общий секрет ECDH по P-256 с чужим публичным ключом (hex). */
    public byte[] agree(String pubHex) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keys(agreeAlias, KeyProperties.PURPOSE_AGREE_KEY).getPrivate());
            // pubHex must be a 65-byte uncompressed P-256 point in hex, otherwise publicKey throws
            // IllegalArgumentException; the secret is the shared X coordinate, 32 bytes on P-256.
            agreement.doPhase(DeviceSig.INSTANCE.publicKey(pubHex), true);
            return agreement.generateSecret();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** личность устройства: публичные точки в hex + kid. */
    public Map<String, String> identity() {
        // Both pairs are looked up and created if absent, so this call alone provisions the
        // device; kid is derived from the signing key only.
        String spub = DeviceSig.INSTANCE.publicHex(keys(signAlias, KeyProperties.PURPOSE_SIGN).getPublic());
        String ppub = DeviceSig.INSTANCE.publicHex(keys(agreeAlias, KeyProperties.PURPOSE_AGREE_KEY).getPublic());
        return MapsKt.mapOf(
                new Pair("pub", spub),
                new Pair("kid", DeviceSig.INSTANCE.kidOf(spub)),
                new Pair("epub", ppub));
    }

    /** стереть обе пары ключей устройства. Новые создаются при следующем обращении
     *  (например, {@code identity()}). */
    public void delete() {
        try {
            // Only existing aliases are deleted, so a repeated call does nothing; afterwards pub,
            // kid and epub from identity() all change because new pairs get generated.
            for (String alias : CollectionsKt.listOf(signAlias, agreeAlias)) {
                if (getStore().containsAlias(alias)) {
                    getStore().deleteEntry(alias);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** пробрасывает проверяемое исключение без обёртки. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions pass
        // undeclared; the method never returns, and its return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
