/*
 * Stand-in for the RuStore update client's flow options (stubs/): the app sets none.
 */
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateOptions {
    private AppUpdateOptions() {
    }

    public static final class Builder {
        /**
         * Takes no update type, unlike the RuStore builder.
         */
        public AppUpdateOptions build() {
            return new AppUpdateOptions();
        }
    }
}
