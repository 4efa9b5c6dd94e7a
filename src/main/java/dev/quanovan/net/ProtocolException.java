package dev.quanovan.net;

/** A LOD message that cannot be read: cut short, over its limits, or of a kind not sent this way. */
public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
