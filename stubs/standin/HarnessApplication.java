package standin;

import android.app.Application;

/**
 * The application class of the Robolectric harness (tests and start): installs the AndroidKeyStore
 * stand-in before the app opens its encrypted preferences.
 */
public class HarnessApplication extends Application {

    @Override
    public void onCreate() {
        FakeAndroidKeyStore.install();
        super.onCreate();
    }
}
