// Stand-in of the host platform (kd.bos): localized texts. The stand-in has one language, so the
// given text is the result, with {0}, {1}... replaced by the arguments.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
