/*
 * Exercises the key channels end to end through MainActivity: the encrypted store, device identity
 * keys with signing and ECDH agreement, the biometric and seed keys behind prompts, cancelled
 * prompts, recovery from corrupted entries, and DeviceSig's DER and raw conversions and input
 * checks. Prompted calls go through prompted, which lets the prompt appear, plays the user's
 * response on ShadowBiometricPrompt and then waits for the reply. Results are checked against
 * separate JCA computations, such as SHA-256 for the key id and ECDH with a freshly generated
 * peer.
 */
package dev.selvezo.pult;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.KeyAgreement;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class KeysTest extends AppTestBase {
    private static final String KV = VaultChannels.KEYVAULT, DK = VaultChannels.DEVICE_KEYS;
    private static final HexFormat HEX = HexFormat.of();
    private static final DeviceSig SIG = DeviceSig.INSTANCE;

    @After
    public void resetPrompt() { ShadowBiometricPrompt.reset(); }

    /**
     * Unlike call, this idles first so that the prompt exists before the user acts; await then
     * collects the answer sent from the prompt callback.
     */
    private Reply prompted(String method, Object arguments, Runnable user) {
        Reply reply = new Reply();
        dart.callPlatform(KV, method, arguments, reply);
        idle();
        user.run();
        return reply.await();
    }

    /**
     * MainActivity answers any authentication error, this user cancel included, with the code
     * cancelled.
     */
    private static Runnable cancel() {
        return () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отменено");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(KeyVault.PREFS, 0);
    }

    /**
     * Fits a BigInteger into 32 big-endian bytes: toByteArray may add a leading sign byte (33
     * bytes) or return fewer, and its last n bytes are copied to the right end; for the value 7, b
     * is {7}, n is 1 and only out[31] becomes 7.
     */
    private static byte[] b32(BigInteger v) {
        byte[] b = v.toByteArray(), out = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    @Test
    public void encryptedStore() {
        launch();
        assertNull(call(KV, "storePut", args("key", "pin", "value", "1234")).code);
        // The stored pin.ct must not decode to the plain value.
        assertNotEquals("1234", new String(Base64.decode(prefs().getString("pin.ct", ""), 0)));
        assertEquals("1234", call(KV, "storeGet", args("key", "pin")).value);
        call(KV, "storeDelete", args("key", "pin"));
        Reply gone = call(KV, "storeGet", args("key", "pin"));
        assertNull(gone.code);
        assertNull(gone.value);
        assertEquals(Build.MODEL, call(KV, "deviceName", null).value);
        // A call without key fails with the missing-argument message.
        Reply missing = call(KV, "storeGet", args());
        assertEquals("failed", missing.code);
        assertEquals("Нет аргумента «key»", missing.message);
    }

    @Test
    public void deviceKeys() throws Exception {
        launch();
        Map<?, ?> id = (Map<?, ?>) call(DK, "identity", null).value;
        String pub = (String) id.get("pub");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(HEX.parseHex(pub));
        // kid is the first 8 bytes of SHA-256 over the public key bytes, as 16 hex characters.
        assertEquals(HEX.formatHex(Arrays.copyOf(digest, 8)), id.get("kid"));
        byte[] message = "привет".getBytes();
        byte[] sig = (byte[]) call(DK, "sign", args("message", message)).value;
        // A raw signature is r and s at 32 bytes each.
        assertEquals(64, sig.length);
        assertTrue(SIG.verify(pub, message, HEX.formatHex(sig)));

        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair peer = gen.generateKeyPair();
        ECPublicKey pp = (ECPublicKey) peer.getPublic();
        // Uncompressed point: 04, then X and Y at 32 bytes each, 130 hex characters in all.
        String peerHex = "04" + HEX.formatHex(b32(pp.getW().getAffineX())) + HEX.formatHex(b32(pp.getW().getAffineY()));
        byte[] ours = (byte[]) call(DK, "agree", args("peer", peerHex)).value;
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(peer.getPrivate());
        // The peer agrees with epub, not with the signing key pub, and both sides must reach the
        // same secret.
        ka.doPhase(SIG.publicKey((String) id.get("epub")), true);
        assertArrayEquals(ka.generateSecret(), ours);

        assertNull(call(DK, "delete", null).code);
        // After delete, identity makes a new key, so kid changes.
        assertNotEquals(id.get("kid"), ((Map<?, ?>) call(DK, "identity", null).value).get("kid"));
    }

    @Test
    public void bioKeyAndSeedThroughPrompt() {
        launch();
        String bioHex = (String) call(KV, "bioPublicKey", null).value;
        byte[] message = {1, 2, 3};
        byte[] sig = (byte[]) prompted("bioSign", args("message", message),
                ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).value;
        assertTrue(SIG.verify(bioHex, message, HEX.formatHex(sig)));

        assertNull(call(KV, "seedCreate", null).code);
        byte[] plain = "seed words".getBytes();
        Map<?, ?> box = (Map<?, ?>) prompted("seedEncrypt", args("plain", plain),
                ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).value;
        assertArrayEquals(plain, (byte[]) prompted("seedDecrypt", args("ct", box.get("ct"), "iv", box.get("iv")),
                ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).value);

        call(KV, "bioDelete", null);
        call(KV, "seedDelete", null);
        Reply noBio = call(KV, "bioSign", args("message", message));
        // After deletion these fail before any prompt, with the missing-key exceptions' messages,
        // so call can wait without playing a user.
        assertEquals(new BioKeyMissingException().getMessage(), noBio.message);
        Reply noSeed = call(KV, "seedEncrypt", args("plain", plain));
        assertEquals(new SeedKeyMissingException().getMessage(), noSeed.message);
    }

    @Test
    public void cancelledPromptAnswersCancelled() {
        launch();
        call(KV, "bioPublicKey", null);
        assertEquals("cancelled", prompted("bioSign", args("message", new byte[]{1}), cancel()).code);
        call(KV, "seedCreate", null);
        assertEquals("cancelled", prompted("seedEncrypt", args("plain", new byte[]{1}), cancel()).code);
    }

    @Test
    public void undecryptableEntryIsDropped() {
        launch();
        call(KV, "storePut", args("key", "a", "value", "x"));
        call(KV, "storePut", args("key", "b", "value", "y"));
        byte[] ct = Base64.decode(prefs().getString("a.ct", null), Base64.NO_WRAP);
        // One flipped bit breaks decryption of a, and b gets text that is not Base64; both read
        // back as null with no error, and their .ct and .iv entries are removed.
        ct[0] ^= 1;
        prefs().edit().putString("a.ct", Base64.encodeToString(ct, Base64.NO_WRAP)).putString("b.ct", "%%%").commit();
        for (String k : new String[]{"a", "b"}) {
            Reply r = call(KV, "storeGet", args("key", k));
            assertNull(r.code);
            assertNull(r.value);
            assertFalse(prefs().contains(k + ".ct"));
            assertFalse(prefs().contains(k + ".iv"));
        }
    }

    @Test
    public void deviceSigRejectsAndRoundTrips() throws Exception {
        // r is 0x80, then zeros, then 07, so DER adds a 00 byte (INTEGER length 0x21); s starts
        // with two zero bytes that are stripped, leaving 30 bytes (0x1e); 35 plus 32 gives the
        // SEQUENCE length 67, 0x43.
        byte[] raw = new byte[64];
        raw[0] = (byte) 0x80;
        raw[31] = 7;
        raw[34] = 0x11;
        raw[63] = 5;
        byte[] der = SIG.rawToDer(raw);
        assertArrayEquals(HEX.parseHex("3043022100" + "80" + "00".repeat(30) + "07" + "021e11" + "00".repeat(28) + "05"), der);
        assertArrayEquals(raw, SIG.derToRaw(der));

        // Tag 0x31 is not a SEQUENCE.
        assertThrows(IllegalArgumentException.class, () -> SIG.derToRaw(HEX.parseHex("3106020101020101")));
        // The second INTEGER claims 4 bytes but only 2 remain.
        assertThrows(IndexOutOfBoundsException.class, () -> SIG.derToRaw(HEX.parseHex("300602010102040102")));
        // Raw input must be exactly 64 bytes, odd-length hex is refused, and a 02 compressed point
        // is not accepted.
        assertThrows(IllegalArgumentException.class, () -> SIG.rawToDer(new byte[63]));
        assertThrows(IllegalArgumentException.class, () -> SIG.unhex("abc"));
        assertThrows(IllegalArgumentException.class, () -> SIG.publicKey("02" + "11".repeat(32)));

        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        ECPublicKey other = (ECPublicKey) gen.generateKeyPair().getPublic();
        String otherHex = "04" + HEX.formatHex(b32(other.getW().getAffineX())) + HEX.formatHex(b32(other.getW().getAffineY()));
        java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
        s.initSign(gen.generateKeyPair().getPrivate());
        s.update(raw);
        String sigHex = HEX.formatHex(SIG.derToRaw(s.sign()));
        // A wrong key, a signature that is not hex and a key that is too short all give false
        // instead of throwing.
        assertFalse(SIG.verify(otherHex, raw, sigHex));
        assertFalse(SIG.verify(otherHex, raw, "zz"));
        assertFalse(SIG.verify("00", raw, sigHex));
    }
}
