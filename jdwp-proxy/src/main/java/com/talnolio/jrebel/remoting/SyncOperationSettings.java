/*
 * Holds the options for one sync operation: the server configurations to sync and two flags.
 * Success notifications show for a manual sync or when not syncing on build. Setters return the
 * instance so calls can be chained.
 */
package com.talnolio.jrebel.remoting;

import java.util.ArrayList;
import java.util.List;

public class SyncOperationSettings {

    private final List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();

    private boolean isManualSync;
    private boolean isSyncOnBuild;

    public boolean shouldShowSuccessNotification() {
        return isManualSync || !isSyncOnBuild;
    }

    public SyncOperationSettings setSyncOnBuild(boolean isSyncOnBuild) {
        this.isSyncOnBuild = isSyncOnBuild;
        return this;
    }

    public SyncOperationSettings setManualSync(boolean isManualSync) {
        this.isManualSync = isManualSync;
        return this;
    }

    public List<RemoteServerConfiguration> getServers() {
        return servers;
    }

}
