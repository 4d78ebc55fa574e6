package dev.selvezo.pult;

/** Thrown when the seed key is missing from the key store. */
public final class SeedKeyMissingException extends Exception {
    /**
     * Takes no arguments, so every instance carries the same fixed message.
     */
    public SeedKeyMissingException() {
        super("Ключ seed отсутствует в хранилище ключей");
    }
}
