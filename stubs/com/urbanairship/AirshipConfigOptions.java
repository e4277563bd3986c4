// Stand-in for Urban Airship 5.x's AirshipConfigOptions (the SDK is not served): holds the
// settings read from assets/airshipconfig.properties, if the app ships that file.
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

    private static final String DEFAULT_PROPERTIES_FILENAME = "airshipconfig.properties";

    final Properties properties = new Properties();

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions();
        try {
            InputStream in = context.getResources().getAssets().open(DEFAULT_PROPERTIES_FILENAME);
            try {
                options.properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // no properties file: the defaults (none) stay
        }
        return options;
    }
}
