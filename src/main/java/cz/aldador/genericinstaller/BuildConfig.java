package cz.aldador.genericinstaller;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cz.aldador.pluskasa_client.installer";
    public static final String BUILD_TYPE = "release";
    public static final String TARGET_APP_ID = "cz.aldador.pluskasa_client";
    public static final String DEFAULT_SERVER_URL = "http://192.168.1.100:5004";
    public static final String UPDATE_JSON_PATH = "updates/pluskasa_client/android_update.json";
    public static final String DOWNLOADED_APK_NAME = "pluskasa-client.apk";
    public static final String APK_BASE_PATH = "updates/pluskasa_client/";
    public static final int VERSION_CODE = 20802;
    public static final String VERSION_NAME = "2.8.2";
}
