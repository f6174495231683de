/*
 * Stand-in for the RuStore update client's install progress (stubs/).
 */
package ru.rustore.sdk.appupdate.model;

/**
 * Holds one fixed progress snapshot: package, bytes downloaded out of total, and install status
 * code.
 */
public final class InstallState {
    private final String packageName;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final int installStatus;

    public InstallState(String packageName, long bytesDownloaded, long totalBytesToDownload, int installStatus) {
        this.packageName = packageName;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.installStatus = installStatus;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getTotalBytesToDownload() {
        return totalBytesToDownload;
    }

    public int getInstallStatus() {
        return installStatus;
    }
}
