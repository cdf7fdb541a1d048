// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.settings), replacing the
// served instabug-core 9.1.4, whose SettingsManager has no features hash. Keeps the hash of the last
// features payload (sent back in "If-Match" so the service can answer 304), for the life of the process.
package com.instabug.library.settings;

public class SettingsManager {

    private static SettingsManager instance;
    private volatile String featuresHash;

    private SettingsManager() {
    }

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    public String getFeaturesHash() {
        return featuresHash;
    }

    public void setFeaturesHash(String featuresHash) {
        this.featuresHash = featuresHash;
    }
}
