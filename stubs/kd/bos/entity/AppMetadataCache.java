// Stand-in of the host platform (kd.bos): the apps of the platform; an app's id is its number here.
package kd.bos.entity;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
