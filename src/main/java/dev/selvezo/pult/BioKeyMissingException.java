/*
 * Checked exception signalling that the biometric confirmation key is absent.
 */
package dev.selvezo.pult;

/**
 * Нет ключа подтверждения биометрией.
 */
public final class BioKeyMissingException extends Exception {
    public BioKeyMissingException() { super("Ключа подтверждения биометрией нет"); }
}
