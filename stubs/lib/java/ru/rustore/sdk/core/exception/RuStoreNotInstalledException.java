/*
 * Stand-in for the RuStore SDKs' failure when the store app is not on the device (stubs/).
 */
package ru.rustore.sdk.core.exception;

public final class RuStoreNotInstalledException extends RuntimeException {
    public RuStoreNotInstalledException() {
        super("RuStore is not installed");
    }
}
