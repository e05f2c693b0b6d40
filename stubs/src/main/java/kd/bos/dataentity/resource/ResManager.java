// Stand-in for the host platform's resources: hands back the given text (one language here).
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Ignores key and project, which the platform uses to look the text up.
     */
    public static String loadKDString(String text, String key, String project, Object... params) {
        return text;
    }
}
