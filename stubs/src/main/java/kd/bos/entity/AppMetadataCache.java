// Stand-in for the host platform's app metadata: the apps by number.
package kd.bos.entity;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app of a number; its id is the number itself here. */
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    /** One app. */
    public static final class AppInfo {

        private final String number;

        AppInfo(String number) {
            this.number = number;
        }

        public String getId() {
            return number;
        }
    }
}
