/*
 * Mutable static state shared between screens: chosen language and stored-document flags.
 */
package ge.androidgames.nfcpassportreader;

public class Constants {
    public static int CURRENT_LANGUAGE_CODE = 0;
    public static String CURRENT_LANGUAGE = "en", CURRENT_ID_OR_PASSPORT = "";
    public static boolean CURRENT_PASSPORT_INFO=false;
}
