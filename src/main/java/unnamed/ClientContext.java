package unnamed;

import android.content.SharedPreferences;
import android.content.res.Configuration;

/** What the client reports about itself and keeps. */
public interface ClientContext {
    SharedPreferences getPreferences();

    String getVersionName();

    String getRelease();

    Configuration getConfiguration();

    String getDensitySuffix();

    String loadApiDocs();
}
