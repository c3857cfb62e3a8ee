/*
 * Tracks one synchronization run across remote servers and reports the outcome once its
 * outstanding work drops to zero. Callers register servers with addServer and wrap each unit of
 * work in incrementWork and decrementWork. The decrement that brings the count to zero gathers
 * every server's transactions, warns about duplicate deployment IDs and agent version mismatches,
 * and shows a single, listed or grouped notification depending on how many distinct transaction
 * infos remain. It then sends reload statistics and calls each listener. The server map, work
 * counter and timing fields are shared between threads, so they are reached through a synchronized
 * map, an atomic counter or volatile fields.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.listener.SyncOperationData;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;

public class SyncOperation {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncOperation.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SyncOperation.class);

    protected static final String SYNC_COMPLETE_TITLE = "JRebel synchronization complete";
    protected static final String SYNC_FAIL_TITLE = "JRebel synchronization failed";
    protected static final String AGENT_MISMATCH_TITLE = "JRebel agent mismatch on remote machine and IDE";

    /**
     * Link markup added after two line breaks to every success message; the link carries the
     * success notification type's command.
     */
    private static final String FULL_SUCCESS_CASE_LINK = "<br><br>" + HtmlUtils.link(NotificationType.SYNC_RESULT_SUCCESS.command,
            "Don't show this again");
    private static final String FULL_FAILURE_CASE_LINK = "<br><br>" + HtmlUtils.link("openJRebelConsole", "More details") + HtmlUtils.whiteSpace(5)
            + HtmlUtils.link(NotificationType.SYNC_RESULT_FAIL.command, "Don't show this again");

    /**
     * Static, so it is shared by all operations: it maps a remote server name to the last agent
     * version that server reported, which keeps a mismatch warning from repeating across runs for
     * the same server and version.
     */
    private static final Map<String, String> versionNotificationShown = Collections.synchronizedMap(new HashMap<String, String>());

    /* Listeners */
    private final CopyOnWriteArrayList<SyncOperation.Listener> listeners = new CopyOnWriteArrayList<SyncOperation.Listener>();

    /* Properties */
    private final BaseRemoteModule project;
    private final SyncOperationSettings settings;

    /* State */
    private AtomicInteger workCount = new AtomicInteger();
    /**
     * Keyed by server URL and kept in insertion order, so the aggregated transaction lists follow
     * the order in which servers were added.
     */
    private final Map<URI, RemoteServer> servers;
    /**
     * Taken at construction, so reported durations include any time before the first incrementWork
     * call.
     */
    private volatile long beginTimeInMs;
    /**
     * Set only when the work count reaches zero; sendReloadStats reads it, so it must be computed
     * before notifySyncWorkDone runs.
     */
    private volatile long totalTimeInMs;

    /*------------------------------------------------------------------------------------------*/

    public SyncOperation(BaseRemoteModule project, SyncOperationSettings settings) {
        this.servers = Collections.synchronizedMap(new LinkedHashMap<URI, RemoteServer>());
        this.beginTimeInMs = System.currentTimeMillis();
        this.project = project;
        this.settings = settings;
    }

    public void addListener(SyncOperation.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(SyncOperation.Listener listener) {
        listeners.remove(listener);
    }

    /*------------------------------------------------------------------------------------------*/

    public boolean hasFinished() {
        // A count below zero also counts as finished.
        return workCount.get() <= 0;
    }

    public void incrementWork() {
        workCount.incrementAndGet();
    }

    public void decrementWork() {
        int number = workCount.decrementAndGet();
        // Only the decrement that lands exactly on zero reports; if work is added again
        // afterwards, a later return to zero reports again, with the time still measured from
        // construction.
        if (number == 0) {
            this.totalTimeInMs = System.currentTimeMillis() - beginTimeInMs;
            consoleLog.info("Synchronization took " + totalTimeInMs + " ms in total.");
            notifySyncWorkDone(totalTimeInMs);
        }

        // A negative value means decrements outnumbered increments; it is only logged and never
        // triggers a report.
        if (number < 0) {
            consoleLog.debug("Error: Remote sync work count miscalculated: " + number);
        }
    }

    /**
     * Aggregates results from all servers and hands them on in a fixed order: duplicate ID
     * warnings, the user notification, reload statistics, then listeners.
     */
    private void notifySyncWorkDone(long timeInMs) {
        List<Transaction> allTransactions = new ArrayList<Transaction>();
        List<Transaction> failedTransactions = new ArrayList<Transaction>();
        Map<String, List<String>> serversWithDuplicatedIDs = new HashMap<String, List<String>>();
        // toArray on the synchronized values view copies under the map's lock, so servers added
        // concurrently cannot disturb this loop.
        for (RemoteServer server : servers.values().toArray(new RemoteServer[0])) {
            allTransactions.addAll(server.getAllTransactions());
            failedTransactions.addAll(server.getFailedTransactions());
            if (server.getProjectsWithDuplicateDeploymentIDs().size() > 0) {
                String serverName = server.getServerConf().getNameOrUrl();
                // Servers sharing a display name are merged into one entry, so the user gets one
                // duplicate ID notice per name.
                if (serversWithDuplicatedIDs.containsKey(serverName)) {
                    serversWithDuplicatedIDs.get(serverName).addAll(server.getProjectsWithDuplicateDeploymentIDs());
                } else {
                    serversWithDuplicatedIDs.put(serverName, server.getProjectsWithDuplicateDeploymentIDs());
                }
            }
        }
        log.trace("Finished syncOp with {} out of {} transactions failing", failedTransactions.size(), allTransactions.size());
        showNotificationDuplicateIDs(serversWithDuplicatedIDs);
        sendNotification(allTransactions, failedTransactions);
        sendReloadStats(allTransactions, failedTransactions);
        for (SyncOperation.Listener listener : listeners) {
            // Each listener runs in its own try, so one that throws does not stop the rest; the
            // copy-on-write list also allows add or remove while this loop runs.
            try {
                listener.finishedTransactions(allTransactions, failedTransactions, timeInMs);
            } catch (Exception e) {
                consoleLog.error(e);
            }
        }
    }

    private void showNotificationDuplicateIDs(Map<String, List<String>> serversWithDuplicatedIDs) {
        for (String serverName : serversWithDuplicatedIDs.keySet()) {
            project.getContext().getNotifier().showRemoteServerDuplicateDeploymentDetected(
                serverName,
                serversWithDuplicatedIDs.get(serverName)
            );
        }
    }

    /**
     * Returns the existing server for the configuration's URL, or creates and registers one only
     * if the configuration is valid; an unknown, invalid configuration yields null. Lookup and
     * insert happen under one lock on the map, so two threads cannot create two servers for one
     * URL.
     */
    public RemoteServer addServer(RemoteServerConfiguration config) {
        RemoteServer server = null;
        synchronized (servers) {
            server = servers.get(config.getUrl());
            if (server == null && config.isValid()) {
                server = new RemoteServer(config);
                this.servers.put(config.getUrl(), server);
            }
        }
        return server;
    }

    /**
     * Builds a fresh list on each call from a snapshot of the servers, in insertion order.
     */
    public List<Transaction> findAllTransactions() {
        List<Transaction> allTransactions = new ArrayList<Transaction>();
        for (RemoteServer server : servers.values().toArray(new RemoteServer[0])) {
            allTransactions.addAll(server.getAllTransactions());
        }
        return allTransactions;
    }

    public List<Transaction> findFailedTransactions() {
        List<Transaction> failedTransactions = new ArrayList<Transaction>();
        for (RemoteServer server : servers.values().toArray(new RemoteServer[0])) {
            failedTransactions.addAll(server.getFailedTransactions());
        }
        return failedTransactions;
    }

    /*
     * Function flow: 1) convert jrebel transactions to the transaction info wrapper 2) if some but not all of several transactions failed:
     * exclude missing module errors from the notification 3) select the right notification to be shown based on data from points 1 and 2
     */
    void sendNotification(List<Transaction> allTransactions, List<Transaction> failedTransactions) {
        // The conversion drops duplicates, so the counts below are of distinct infos.
        List<TransactionInfo> failedTransactionInfos = this.transactionsToTransactionInfos(failedTransactions);
        List<TransactionInfo> allTransactionInfos = this.transactionsToTransactionInfos(allTransactions);

        // Example: three infos where the one failure is a missing module error qualify; after
        // exclusion two infos and no failures remain, so the listed branch shows success. A single
        // transaction, or a run where every transaction failed, keeps its missing module errors.
        boolean isCasePartialSuccessAndNotMissingModuleError =
            allTransactionInfos.size() > 1 && !failedTransactionInfos.isEmpty() && failedTransactionInfos.size() < allTransactionInfos.size();
        if (isCasePartialSuccessAndNotMissingModuleError) {
            failedTransactionInfos = this.excludeMissingModuleErrors(failedTransactionInfos);
            allTransactionInfos = this.excludeMissingModuleErrors(allTransactionInfos);
        }

        consoleLog.debug("Showing notification with result " + failedTransactionInfos.size() + " out of " + allTransactionInfos.size()
            + " transactions failing");

        boolean sendAgentVersionMismatch = false;
        // Walks the unfiltered transactions, so transactions excluded above can still raise a
        // version warning.
        for (Transaction transaction : allTransactions) {
            final String serverVersion = transaction.getServerJRebelVersion();
            // put runs before the comparison with the IDE's version, so the map records every
            // reported version. The warning fires only when a server's version changed from the
            // last one stored under its name and also differs from the IDE's; a server reporting
            // the same differing version twice warns on the first run only.
            if (serverVersion != null
                // only warn once for a certain server
                && !serverVersion.equals(versionNotificationShown.put(transaction.getRemoteServer().getName(), serverVersion))
                && !serverVersion.equals(JRebelClientAdapter.getInstance().getClientSettings().getConfigVersion())) {
                consoleLog.debug("Remote machine '{}' has a jrebel version '{}' which differs from the IDE",
                    transaction.getRemoteServer().getName(), serverVersion);
                sendAgentVersionMismatch = true;
            }
        }

        // At most one mismatch notice is shown per call, however many servers differ.
        if (sendAgentVersionMismatch) {
            project.getContext().getNotifier().createSingleWarningNotification(
                AGENT_MISMATCH_TITLE,
                "The JRebel agent version here and on the remote machine are different.<br>"
                    + "Upgrade JRebel on your remote machine.",
                NotificationType.AGNET_MISMATCH_WITH_REMOTE
            );
        }

        // Chosen by size: 1 gives a detailed message that includes the error, 2 to 4 give one line
        // per transaction, and 5 or more give counted summaries.
        if (allTransactionInfos.size() == 1) {
            this.showSingleTransactionNotification(allTransactionInfos.get(0));
        } else if (allTransactionInfos.size() <= 4) {
            this.showListedTransactionsNotification(allTransactionInfos, failedTransactionInfos);
        } else { // allTransactionInfos.size() > 4
            this.showGroupedTransactionsNotification(allTransactionInfos);
        }
    }

    /**
     * Drops the infos whose transaction failed with a missing module error, so that error won't be shown to the user.
     */
    private List<TransactionInfo> excludeMissingModuleErrors(List<TransactionInfo> infos) {
        List<TransactionInfo> restInfos = new ArrayList<TransactionInfo>();
        for (TransactionInfo info : infos) {
            RemotingException.ErrorCode errorCode = info.getTransaction().getErrorCode();
            // A null error code means the error is not classified, so the info is kept.
            if (errorCode == null || !errorCode.isMissingModuleError()) {
                restInfos.add(info);
            } else {
                log.trace(info.getTransaction().getLoggingPrefix() + "Excluding missing module error from user notification");
            }
        }

        return restInfos;
    }

    private void showSingleTransactionNotification(TransactionInfo transactionInfo) {
        // A null exception marks success; the failure text embeds the exception's string form.
        if (transactionInfo.getException() == null) {
            String text = String.format("Synchronization succeeded for project %s to server %s.%s",
                transactionInfo.getProject(), transactionInfo.getServer(), FULL_SUCCESS_CASE_LINK);
            showSuccessNotificationWithSettingsCheck(text);
        } else {
            String text = String.format("Synchronization of project %s to server %s failed: %s%s",
                transactionInfo.getProject(), transactionInfo.getServer(), transactionInfo.getException(), FULL_FAILURE_CASE_LINK);

            project.getContext().getNotifier().createSingleErrorNotification(
                SYNC_FAIL_TITLE,
                text,
                NotificationType.SYNC_RESULT_FAIL
            );
        }
    }

    /**
     * Lines are joined by <br> with none after the last. The notification kind follows the failure
     * count: no failures give a settings-gated success, all failed give an error, and some failed
     * give a warning under the completion title.
     */
    private void showListedTransactionsNotification(List<TransactionInfo> allInfos, List<TransactionInfo> failedInfos) {
        StringBuilder messageBuilder = new StringBuilder();

        Iterator<TransactionInfo> it = allInfos.iterator();
        while (it.hasNext()) {
            TransactionInfo info = it.next();
            if (info.getException() == null) {
                messageBuilder.append(String.format("OK: %s to %s", info.getProject(), info.getServer()));
            } else {
                messageBuilder.append(String.format("Failed: %s to %s", info.getProject(), info.getServer()));
            }
            if (it.hasNext()) {
                messageBuilder.append("<br>");
            }
        }

        if (failedInfos.isEmpty()) {
            messageBuilder.append(FULL_SUCCESS_CASE_LINK);
            showSuccessNotificationWithSettingsCheck(messageBuilder.toString());
        } else {
            messageBuilder.append(FULL_FAILURE_CASE_LINK);
            if (allInfos.size() == failedInfos.size()) {
                project.getContext().getNotifier().createSingleErrorNotification(
                    SYNC_FAIL_TITLE,
                    messageBuilder.toString(),
                    NotificationType.SYNC_RESULT_FAIL
                );
            } else {
                project.getContext().getNotifier().createSingleWarningNotification(
                    SYNC_COMPLETE_TITLE,
                    messageBuilder.toString(),
                    NotificationType.SYNC_RESULT_FAIL
                );
            }
        }
    }

    /**
     * Example: if the summary counts 4 successful projects on 1 server and 2 failed on 2 servers,
     * a warning reads "Sync succeeded for 4 projects on 1 server." and then "Sync failed for 2
     * projects on 2 servers.".
     */
    private void showGroupedTransactionsNotification(List<TransactionInfo> infos) {
        TransactionInfoSummary summary = new TransactionInfoSummary(infos);

        if (summary.getNrProjectsFail() == 0) {
            String text = getGroupedSuccessMessage(summary) + FULL_SUCCESS_CASE_LINK;
            showSuccessNotificationWithSettingsCheck(text);
        } else if (summary.getNrProjectsSuccess() == 0) {
            String text = getGroupedFailureMessage(summary) + FULL_FAILURE_CASE_LINK;
            project.getContext().getNotifier().createSingleErrorNotification(
                SYNC_FAIL_TITLE,
                text,
                NotificationType.SYNC_RESULT_FAIL
            );
        } else {
            String text = getGroupedSuccessMessage(summary) + "<br>" + getGroupedFailureMessage(summary) + FULL_FAILURE_CASE_LINK;
            project.getContext().getNotifier().createSingleWarningNotification(
                SYNC_COMPLETE_TITLE,
                text,
                NotificationType.SYNC_RESULT_FAIL
            );
        }
    }

    /**
     * Every success path passes through here, so the settings rule applies equally to single,
     * listed and grouped results; error and warning notifications bypass it.
     */
    private void showSuccessNotificationWithSettingsCheck(String message) {
        if (settings.shouldShowSuccessNotification()) {
            project.getContext().getNotifier().createSingleSuccessNotification(
                SYNC_COMPLETE_TITLE,
                message,
                NotificationType.SYNC_RESULT_SUCCESS
            );
        } else {
            consoleLog.debug("not showing success notification due to settings");
        }
    }

    private List<TransactionInfo> transactionsToTransactionInfos(List<Transaction> transactions) {
        // convert jrebel transaction to safer wrapper
        Set<TransactionInfo> transactionInfos = new LinkedHashSet<TransactionInfo>();
        for (Transaction transaction : transactions) {
            // add returns false when an equal TransactionInfo is already present, so the wrapper's
            // equality decides what counts as a duplicate; the linked set keeps first-seen order.
            boolean isUnique = transactionInfos.add(new TransactionInfo(transaction));
            if (!isUnique) {
                consoleLog.debug("Skipped duplicate TransactionInfo for " + transaction.getProject().getName());
            }
        }
        return new ArrayList<TransactionInfo>(transactionInfos);
    }

    void sendReloadStats(List<Transaction> allTransactions, List<Transaction> failedTransactions) {
        // Stats are sent only if at least one transaction succeeded and some successful
        // transaction changed or removed files. Runs where everything failed or nothing changed
        // send nothing.
        if (failedTransactions.size() < allTransactions.size()) {
            boolean hasChanges = false;
            for (Transaction transaction : allTransactions) {
                if (!transaction.hasException() && (transaction.getChangedFilesSize() > 0 || transaction.getRemovedFilesSize() > 0)) {
                    hasChanges = true;
                    break;
                }
            }

            if (hasChanges) {
                // Relies on totalTimeInMs, which decrementWork sets before this runs.
                project.getContext().getSyncCompletion().finishedWithUpload(new SyncOperationData(totalTimeInMs));
            }
        }
    }

    private String getGroupedSuccessMessage(TransactionInfoSummary summary) {
        return String.format("Sync succeeded for %d %s on %d %s.",
            summary.getNrProjectsSuccess(),
            pluralise("project", summary.getNrProjectsSuccess()),
            summary.getNrServersSuccess(),
            pluralise("server", summary.getNrServersSuccess())
        );
    }

    private String getGroupedFailureMessage(TransactionInfoSummary summary) {
        return String.format("Sync failed for %d %s on %d %s.",
            summary.getNrProjectsFail(),
            pluralise("project", summary.getNrProjectsFail()),
            summary.getNrServersFail(),
            pluralise("server", summary.getNrServersFail())
        );
    }

    private static String pluralise(String word, int n) {
        // Any count other than 1, including 0, takes the plural; for example, 0 gives "projects".
        if (n == 1) {
            return word;
        } else {
            return word + "s";
        }
    }

    /*------------------------------------------------------------------------------------------*/

    public static interface Listener {
        /**
         * Called each time the work count returns to zero, after notifications and stats, with the
         * unfiltered transaction lists.
         */
        void finishedTransactions(List<Transaction> allTransactions, List<Transaction> failedTransactions, long timeInMs);
    }

}
