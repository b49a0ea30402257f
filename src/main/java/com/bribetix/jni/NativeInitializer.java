/*
 * Reads the SDK version string from a classpath resource on every call; the eager singleton itself
 * holds no state.
 */
package com.bribetix.jni;

import com.bribetix.utils.PviewLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NativeInitializer {

    private static final NativeInitializer INSTANCE = new NativeInitializer();

    public static NativeInitializer getIntance() {
        return INSTANCE;
    }

    /**
     * The SDK's version, which the build writes into version.properties from pom.xml.
     */
    public String getVersion() {
        Properties properties = new Properties();
        // The stream is closed by try-with-resources; on an IOException the message is logged and
        // the method returns whatever was loaded, which is null if nothing was.
        try (InputStream in = NativeInitializer.class.getResourceAsStream("/com/bribetix/version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            PviewLog.e("NativeInitializer read version failed : " + e.getLocalizedMessage());
        }
        return properties.getProperty("version");
    }
}
