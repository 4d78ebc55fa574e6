/*
 * Converts between the byte formats of the signing scheme: hex strings, uncompressed P-256 public
 * points, raw 64-byte r||s signatures and their DER form, plus key ids and the byte string that
 * gets signed. derToRaw and rawToDer use a small DER reader and writer limited to a SEQUENCE of
 * two INTEGERs, with fixed padding each scalar to 32 bytes. publicHex and publicKey are inverses
 * over the 65-byte 0x04||X||Y encoding, and verify chains unhex, publicKey and rawToDer so that
 * malformed input yields false. Curve parameters are computed once, lazily, and shared.
 */
package dev.selvezo.pult;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

/**
 * Байтовые хелперы крипто-контракта: hex, kid, публичные точки P-256, подписи.
 *
 * AndroidKeyStore EC-ключ отдаёт DER-подпись, а наружу идёт сырой r||s.
 * rawToDer/derToRaw — мосты между ними.
 *
 * Провал верификации подписи — false, не исключение.
 */
public final class DeviceSig {

    public static final DeviceSig INSTANCE = new DeviceSig();

    /** префикс подписываемых байт конверта. */
    private static final byte[] prefix =
            "cnd-env-v1".getBytes(Charsets.UTF_8);

    /** параметры кривой secp256r1, вычисляются при первом обращении. */
    private static final Lazy<ECParameterSpec> curveLazy = LazyKt.lazy(() -> {
        return p256Curve();
    });

    /**
     * Public so that hex can pass it as a method reference.
     */
    public static CharSequence formatByte(byte b) {
        return hexFormat(b);
    }

    public static ECParameterSpec p256Curve() {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private DeviceSig() {}

    /**
     * Returns the byte as 0..255 and advances the shared cursor, so successive reads walk the
     * array.
     */
    private static int readByte(byte[] b, Ref.IntRef cur) { return b[cur.element++] & 0xff; }

    private static int readLength(byte[] b, Ref.IntRef cur) {
        int first = readByte(b, cur);
        // DER short form: a first byte below 0x80 is the length itself; in long form its low 7
        // bits count the big-endian length bytes that follow, e.g. 0x81 0x45 gives 69.
        if (first < 0x80) return first;
        int count = first & 0x7f;
        int value = 0;
        for (int i = 0; i < count; i++) { value = (value << 8) | readByte(b, cur); }
        return value;
    }

    private static BigInteger readInteger(byte[] b, Ref.IntRef cur) {
        if (readByte(b, cur) != 0x02) { Intrinsics.throwIllegalArgument("не INTEGER"); return null; }
        int length = readLength(b, cur);
        // Read as an unsigned magnitude, so the 0x00 pad DER adds before a high-bit byte leaves
        // the value unchanged.
        BigInteger value = new BigInteger(1, ArraysKt.copyOfRange(b, cur.element, cur.element + length));
        cur.element += length;
        return value;
    }

    /** DER-INTEGER (со старшим 0x00-дополнением) в фиксированные 32 байта сырого r||s. */
    private byte[] fixed(BigInteger value) {
        byte[] raw = value.toByteArray();
        ArrayList<Byte> stripped = new ArrayList<>();
        boolean leading = false;
        // toByteArray may carry a leading 0x00 sign byte or be shorter than 32 bytes; all leading
        // zeros are dropped, then the rest is left-padded. E.g. 33 bytes 00 8f … become 32, a
        // 31-byte value gets one zero in front, and zero becomes 32 zero bytes.
        for (byte item : raw) {
            if (leading) stripped.add(item);
            else if (item != 0) { leading = true; stripped.add(item); }
        }
        byte[] bytes = new byte[stripped.size()];
        int index = 0;
        for (Byte item : stripped) { bytes[index++] = item; }
        if (bytes.length > 32) { Intrinsics.throwIllegalArgument("скаляр длиннее 32 байт"); return null; }
        return ArraysKt.plus(new byte[32 - bytes.length], bytes);
    }

    /** DER-ECDSA-подпись → сырые r||s. */
    public byte[] derToRaw(byte[] der) {
        Ref.IntRef cur = new Ref.IntRef();
        if (readByte(der, cur) != 0x30) { Intrinsics.throwIllegalArgument("не SEQUENCE"); return null; }
        // The SEQUENCE length is skipped; each INTEGER is read by its own length.
        readLength(der, cur);
        BigInteger r = readInteger(der, cur);
        BigInteger s = readInteger(der, cur);
        return ArraysKt.plus(fixed(r), fixed(s));
    }

    private ECParameterSpec getCurve() { return curveLazy.getValue(); }

    private static CharSequence hexFormat(byte value) {
        // Masking with 0xff keeps negative bytes at two digits, so -1 prints as ff.
        return String.format("%02x", new Object[]{value & 0xff});
    }

    private static byte[] encodeInteger(byte[] scalar) {
        // A non-negative BigInteger gives minimal two's complement: leading zeros vanish and 0x00
        // is prepended when the top bit is set, so a 32-byte scalar starting 0x80 encodes as 33
        // bytes, which still fits a one-byte length.
        byte[] magnitude = new BigInteger(1, scalar).toByteArray();
        return ArraysKt.plus(new byte[]{0x02, (byte) magnitude.length}, magnitude);
    }

    public String hex(byte[] bytes) {
        // Empty separator, prefix and postfix with limit -1 give plain lowercase hex of the whole
        // array, two characters per byte.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", DeviceSig::formatByte);
    }

    /** kid = SHA-256(сырой ключ)[:8], hex. */
    public String kidOf(String publicHex) {
        try {
            // The hash covers the decoded point bytes, not the hex text; the first 8 digest bytes
            // give a 16-character kid.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(unhex(publicHex));
            return hex(ArraysKt.copyOfRange(digest, 0, 8));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public String publicHex(ECPublicKey key) {
        byte[] x = fixed(key.getW().getAffineX());
        byte[] y = fixed(key.getW().getAffineY());
        // 65 bytes, 0x04 then X and Y each padded to 32, which is 130 hex characters.
        return hex(ArraysKt.plus(ArraysKt.plus(new byte[]{0x04}, x), y));
    }

    public ECPublicKey publicKey(String hexKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] raw = unhex(hexKey);
        // Only the uncompressed form is accepted; compressed points or any other length throw
        // IllegalArgumentException.
        if (raw.length != 65 || raw[0] != 0x04) {
            Intrinsics.throwIllegalArgument("не несжатая точка P-256");
            return null;
        }
        ECPoint point = new ECPoint(
                new BigInteger(1, ArraysKt.copyOfRange(raw, 1, 33)),
                new BigInteger(1, ArraysKt.copyOfRange(raw, 33, 65)));
        KeyFactory factory = KeyFactory.getInstance("EC");
        return (ECPublicKey) factory.generatePublic(new ECPublicKeySpec(point, getCurve()));
    }

    /** сырые r||s → DER-SEQUENCE{INTEGER r, INTEGER s}. */
    public byte[] rawToDer(byte[] raw) {
        if (raw.length != 64) { Intrinsics.throwIllegalArgument("подпись — 64 байта"); return null; }
        byte[] body = ArraysKt.plus(
                encodeInteger(ArraysKt.copyOfRange(raw, 0, 32)),
                encodeInteger(ArraysKt.copyOfRange(raw, 32, 64)));
        // The body is at most 2 × (2 + 33) = 70 bytes, below 0x80, so one short-form length byte
        // suffices.
        return ArraysKt.plus(new byte[]{0x30, (byte) body.length}, body);
    }

    /** signedBytes = "cnd-env-v1" || unhex(kid) || unhex(digestHex). */
    public byte[] signedBytes(String kid, String digestHex) {
        // Plain concatenation without length fields: a 16-character kid and a 64-character digest
        // give 10 + 8 + 32 = 50 bytes.
        return ArraysKt.plus(ArraysKt.plus(prefix, unhex(kid)), unhex(digestHex));
    }

    public byte[] unhex(String value) {
        // Odd length throws IllegalArgumentException; a pair that is not hex makes parseInt throw
        // NumberFormatException; upper and lower case digits both parse.
        if (value.length() % 2 != 0) { Intrinsics.throwIllegalArgument("нечётная длина hex"); return null; }
        int size = value.length() / 2;
        byte[] result = new byte[size];
        for (int index = 0; index < size; index++) {
            int position = index * 2;
            String chunk = value.substring(position, position + 2);
            result[index] = (byte) Integer.parseInt(chunk, 16);
        }
        return result;
    }

    /** верификация подписи чужим ключом; любая ошибка — false. */
    public boolean verify(String publicHex, byte[] data, String sigHex) {
        boolean outcome;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey(publicHex));
            verifier.update(data);
            // data is the message itself, hashed by SHA256withECDSA; a malformed key, hex string
            // or signature lands in the catch and returns false just like a wrong signature.
            outcome = verifier.verify(rawToDer(unhex(sigHex)));
        } catch (Throwable e) {
            outcome = false;
        }
        return outcome;
    }

    /** пробрасывает проверяемое исключение без обёртки. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
