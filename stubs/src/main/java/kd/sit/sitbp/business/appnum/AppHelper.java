/*
 * Stand-in for the maker's app helper: the number of an app from its id, as the host's app registry
 * (resource apps.properties, "id=number") lists it.
 */
package kd.sit.sitbp.business.appnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppHelper {

    private static final Properties APPS = new Properties();

    static {
        try (InputStream in = AppHelper.class.getClassLoader().getResourceAsStream("apps.properties")) {
            if (in != null) {
                APPS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's number, or null for an app the registry does not list. */
    public static String getAppNumberById(String appId) {
        return appId == null ? null : APPS.getProperty(appId);
    }
}
