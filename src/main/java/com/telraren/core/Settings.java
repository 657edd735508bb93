/*
 * Holds constants taken from the build, all fixed when the class loads, plus a check that forces
 * an upgrade. Each URL is the base URL with a file name appended, and checkMandatoryUpgrade
 * compares this build's version code with a downloaded minimum on a background thread.
 */
package com.telraren.core;

import android.app.Activity;
import android.util.Log;

import com.telraren.apprentice.BuildConfig;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;

import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Static configuration of the application, derived from the build.
 */
public class Settings
{
    public enum Env
    {
        DEV, QA, PROD;

        public boolean isDev()
        {
            return this == DEV;
        }

        public boolean isProduction()
        {
            return this == PROD;
        }
    }

    /**
     * A system property with this name wins over the build value; the other URLs are appended to
     * it, so it must end with its path separator.
     */
    public static final String BASE_URL = System.getProperty("apprentice.base_url", BuildConfig.base_url);

    public static final String SERVICE_WSDL_URL = BASE_URL + BuildConfig.wsdl_file;

    public static final String FILE_UPLOAD_URL = BASE_URL + "FileUpload.ashx";

    private static final String VERSION_FILE_URL = BASE_URL + BuildConfig.version_file;

    public static final String CRYPTO_KEY = "VGVscmFyZW5LRFQtMjAyNA==";

    /**
     * valueOf throws IllegalArgumentException during class load if the build's env is not exactly
     * DEV, QA or PROD.
     */
    public static final Env CURR_ENV = Env.valueOf(BuildConfig.env);

    public static final String CURRENT_ENV_NAME = CURR_ENV.name();

    public static final DecimalFormat MONEY_PATTERN = new DecimalFormat("#,##0.00");

    /**
     * Once set it stays true, so later checks skip the download and alert straight away.
     */
    private static volatile boolean upgradeRequired = false;

    /**
     * Reads the version file on a worker thread. When this build is older than
     * its MinVersionCode, the user is told to upgrade and the current activity is closed.
     * If the file cannot be read, nothing changes.
     */
    public static void checkMandatoryUpgrade()
    {
        // Taken on the calling thread, so confirming the alert closes the activity that was
        // current when the check started.
        final Activity activity = ActivityBroker.getInstance().current();

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Network access and XML parsing run here, off the calling thread; e.g.
                    // MinVersionCode="42" with VERSION_CODE 41 sets the flag. A missing attribute
                    // yields "", parseInt throws, and the catch leaves the flag unchanged.
                    if (!upgradeRequired)
                        upgradeRequired = BuildConfig.VERSION_CODE < Integer.parseInt(DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder().parse(VERSION_FILE_URL).getDocumentElement().getAttribute("MinVersionCode"));
                }
                catch (Exception ex)
                {
                    Log.w("Settings", "version file not read: " + ex);
                }

                if (upgradeRequired)
                    MessageFactory.alert(R.string.message_error, R.string.mandatory_upgrade, new MessageFactory.OnConfirmListener()
                    {
                        @Override
                        public void onConfirm()
                        {
                            activity.finish();
                        }
                    });
            }
        }.start();
    }
}
