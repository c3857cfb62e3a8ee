package com.talnolio.jrebel;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class RemotingConfigurationShownTracker {

    private static final String REMOTE_SERVER_CONFIGURATION_SHOWN = "rebel.ide.remoting-panel-shown";

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingConfigurationShownTracker.class);

    /**
     * Records asynchronously that the remoting configuration was shown.
     */
    public static void onShow() {
        log.debug("record remoting configuration shown");

        // The preference write runs on the shared executor, so this returns before the flag is
        // stored and hasShown() may still be false right after.
        SharedScheduler.getExecutor().execute(RemotingConfigurationShownTracker::onShowSync);
    }

    /**
     * Writes on the calling thread; onShow() queues this same call.
     */
    public static void onShowSync() {
        log.debug("record remoting configuration shown internal");

        PreferencesWrapper.getInstance().getPrefs().putBoolean(REMOTE_SERVER_CONFIGURATION_SHOWN, true);
    }

    /**
     * @return true if the remoting configuration panel has been shown.
     */
    public static boolean hasShown() {
        // Defaults to false until onShowSync() has stored the flag.
        return PreferencesWrapper.getInstance().getPrefs().getBoolean(REMOTE_SERVER_CONFIGURATION_SHOWN, false);
    }
}
