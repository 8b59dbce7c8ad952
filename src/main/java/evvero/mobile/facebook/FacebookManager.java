/*
 * A class with a private constructor and a static instance field that starts null.
 */
package evvero.mobile.facebook;

public class FacebookManager {
    private static FacebookManager sSelf = null;

    private FacebookManager() {
    }


}
