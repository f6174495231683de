/*
 * Stand-in for the RuStore update client's answer to an update check (stubs/). Availability: 1 none,
 * 2 available, 3 in progress; install status: 0 unknown, 1 downloaded, 2 downloading.
 */
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateInfo {
    private final int updateAvailability;
    private final int installStatus;
    private final String availableVersionName;
    private final String whatsNew;

    public AppUpdateInfo(int updateAvailability, int installStatus, String availableVersionName, String whatsNew) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.availableVersionName = availableVersionName;
        this.whatsNew = whatsNew;
    }

    public int getUpdateAvailability() {
        return updateAvailability;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public String getAvailableVersionName() {
        return availableVersionName;
    }

    public String getWhatsNew() {
        return whatsNew;
    }
}
