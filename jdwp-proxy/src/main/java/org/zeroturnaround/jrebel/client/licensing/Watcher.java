package org.zeroturnaround.jrebel.client.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

	private final JRebelLicensing licensing;

	/**
	 * A callback for tracking status changes in the licensing stack.
	 */
	public interface Listener {
		void licenseStatusChanged(LicensingStatus newStatus);
	}

	/**
	 * Singleton holder, initialized on first access.
	 */
	private static class LazyHolder {
		private static final Watcher INSTANCE = new Watcher(new JRebelLicensingImpl(), true);
	}

	private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1L);
	private volatile long pollStartTime = 0;
	private volatile Thread refreshThread;

	/**
	 * The lock guarding the refresh cycle and used for waking up refreshThread.
	 */
	private final Object licenseRefreshLock = new Object();

	private volatile LicensingStatus lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();

	protected final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();

	/**
	 * Initial license status listeners
	 */
	protected final CopyOnWriteArrayList<Listener> initialLicenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();

	/**
	 * With poll false no thread is started, and nothing calls periodicRefreshFunction here.
	 */
	protected Watcher(JRebelLicensing licensing, boolean poll) {
		log.info("Watcher starting, isProbablyLicenseServer: {}, self: {}, poll: {}", isProbablyLicenseServer(), this, poll);
		this.licensing = licensing;
		if (poll) {
			refreshThread = createRefreshThread();
			refreshThread.start();
		}
	}

	public static Watcher getInstance() {
		return LazyHolder.INSTANCE;
	}

	/** Creates <tt>refreshThread</tt> that is triggered on a regular basis as defined by <tt>delayRefreshIntervalSeconds</tt> */
	private Thread createRefreshThread() {
		Thread t = new Thread(new Runnable() {
			long lastLogTime = 0L;
			int skippedLogCount = 0;
			boolean skipTraceLog = false;

			@Override
			public void run() {
				long lastRefreshTimeMillis = 0L;
				while (!Thread.currentThread().isInterrupted()) {
					// dispose() clears this field to stop the loop. A null value ends the thread
					// even if no interrupt arrives.
					if (refreshThread != null) {
						synchronized (licenseRefreshLock) {
							updateCappedLoggingState();
							// only refresh if some time has elapsed since the last refresh
							if (lastRefreshTimeMillis + delayRefreshIntervalSeconds * 1000 <= System.currentTimeMillis()) {
								try {
									periodicRefreshFunction();
								} catch (Exception e) {
									log.error(e);
								}
								lastRefreshTimeMillis = System.currentTimeMillis();
							} else if (log.isTraceEnabled()) {
								cappedTraceLog("refreshThread woke up too early. Previous refresh was {} ms ago.", System.currentTimeMillis() - lastRefreshTimeMillis);
							}
							try {
								// calc the delay we should wait
								long timeLeftToSleep = (delayRefreshIntervalSeconds - ((System.currentTimeMillis() - lastRefreshTimeMillis) / 1000));
								if (timeLeftToSleep > 0) {
									cappedTraceLog("waiting for {} sec", timeLeftToSleep);
									// wait() releases licenseRefreshLock, so wakeupInstance can
									// take it and end the wait early with notifyAll.
									licenseRefreshLock.wait(TimeUnit.SECONDS.toMillis(timeLeftToSleep));
								}
							} catch (InterruptedException ie) {
								log.info("Watcher shutting down");
								// Restores the interrupt flag so the while condition ends the
								// loop.
								Thread.currentThread().interrupt();
							}
						}
					} else {
						log.info("Watcher disposed, stopping refreshThread");
						return;
					}
				}
			}

			private void updateCappedLoggingState() {
				// Trace output is throttled to one message per 5 s. Suppressed messages are
				// counted and the count is reported by the next allowed message.
				skipTraceLog = System.currentTimeMillis() - lastLogTime < 5000L;
				if (skipTraceLog)
					skippedLogCount++;
				else {
					cappedTraceLog("skipped logging {} times", skippedLogCount);
					skippedLogCount = 0;
				}
			}

			private void cappedTraceLog(String s, Object... args) {
				if (!skipTraceLog) {
					log.trace(s, args);
					lastLogTime = System.currentTimeMillis();
				}
			}
		}, "rebel-lwatch");
		// Daemon, so this thread does not keep the JVM alive.
		t.setDaemon(true);
		return t;
	}

	/**
	 * Gives direct access to the underlying licensing interface.
	 */
	public JRebelLicensing getLicensing() {
		log.debug("getLicensing.in {}", getClass().getName());
		return licensing;
	}

	/**
	 * Invoked periodically by the refresh thread; subclasses may override it.
	 */
	protected void periodicRefreshFunction() {
		refreshLicenseStatus();
	}

	private boolean isProbablyLicenseServer() {
		return 1 == JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
	}

	/**
	 * Listens for the first (initial) license status event.
	 */
	public void listenForInitialLicenseStatus(Listener listener) {
		log.debug("listenForInitialLicenseStatus {}", listener);
		initialLicenseStatusChangeListeners.addIfAbsent(listener);
	}

	/**
	 * Listens for all license status events.
	 */
	public void listenForLicenseChange(Listener listener) {
		log.debug("listenForLicenseChange {}", listener);
		licenseStatusChangeListeners.addIfAbsent(listener);
	}

	public void removeLicenseChangeListener(Listener listener) {
		log.debug("removeLicenseChangeListener {}", listener);
		licenseStatusChangeListeners.remove(listener);
	}

	private void refreshLicenseStatus() {
		log.trace("refreshLicenseStatus");
		licensing.getLicensingStatus();
	}

	/**
	 * Only updates the status if <code>status</code> is NOT <code>null</code>
	 */
	public void updateSomeLicensingStatus(@Nullable LicensingStatus status) {
		log.trace("updateSomeLicensingStatus() {}", status);
		if (status == null) {
			return;
		}
		updateLicensingState(status);
	}

	/**
	 * Decides if given status differs from the last one. If it does then notifies all listeners.
	 * Also takes care of refresh intervals.
	 */
	private synchronized void updateLicensingState(@NotNull LicensingStatus newStatus) {
		// Equal statuses notify no one and leave the refresh interval unchanged.
		if (!newStatus.equals(lastLicensingStatus)) {
			log.debug("detected change in license. notifying listeners");
			log.debug("previous: {}", lastLicensingStatus);
			log.debug("new: {}", newStatus);
			licenseStatusChanged(newStatus);
		}
		// Activation-pending polling at 10 s lasts only until the poller age, in whole minutes
		// rounded down, exceeds 25. This runs on every update, including unchanged ones. No wakeup
		// is sent here, so the 1 hour interval takes effect after the current wait ends.
		if (pollStartTime != 0) {
			long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
			log.trace("poller age is {} minutes", age);
			if (age > 25) {
				// only for 25 minutes the license poller runs
				pollStartTime = 0L;
				delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1L);
				log.trace("poller stopped");
			}
		}
	}

	private void licenseStatusChanged(LicensingStatus newStatus) {
		log.trace("licenseStatusChanged() " + newStatus);
		// Stored before listeners run, so getLastLicensingStatus() already returns the new status
		// inside a callback.
		lastLicensingStatus = newStatus;
		updateRefreshInterval(newStatus);
		broadcastLicensingStatusChange(licenseStatusChangeListeners, newStatus);
		sendStatusChangeToInitialListenersAndRemove(newStatus);
	}

	private void sendStatusChangeToInitialListenersAndRemove(LicensingStatus newStatus) {
		// Initial listeners wait for the first status that is not loading, then run once.
		if (newStatus.isLoading()) {
			return;
		}
		if (initialLicenseStatusChangeListeners.isEmpty()) {
			return;
		}
		// Snapshot then clear, so each initial listener is called at most once.
		List<Listener> initialStatusListeners = new ArrayList<Listener>(initialLicenseStatusChangeListeners);
		initialLicenseStatusChangeListeners.clear();

		broadcastLicensingStatusChange(initialStatusListeners, newStatus);
	}

	private void broadcastLicensingStatusChange(List<Listener> statusChangeListeners, LicensingStatus newStatus) {
		for (Listener listener : statusChangeListeners) {
			// A failing listener is logged and does not stop the others.
			try {
				listener.licenseStatusChanged(newStatus);
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	private void updateRefreshInterval(LicensingStatus newStatus) {
		long oldDelaySeconds = delayRefreshIntervalSeconds;
		if (newStatus.isActivationPending()) {
			delayRefreshIntervalSeconds = 10; // delay ten seconds
			pollStartTime = System.currentTimeMillis();
		} else {
			delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1L);  // delay 1 hour
			pollStartTime = 0;
		}
		log.trace("updateRefreshInterval from {} to {} seconds", oldDelaySeconds, delayRefreshIntervalSeconds);
		// Wakes the thread only when the interval changed, so its wait is recomputed with the new
		// value.
		if (oldDelaySeconds != delayRefreshIntervalSeconds) {
			wakeupInstance();
		}
	}

	/**
	 * Returns *immutable* object describing last known licensing status.
	 * Multiple calls to this method may result in returning different values!
	 */
	@NotNull
	public LicensingStatus getLastLicensingStatus() {
		return lastLicensingStatus;
	}

	/**
	 * Returns the license info of the last known licensing status.
	 */
	@Nullable
	public Licensing.SDKLicenseInfo getLastLicensingInfo() {
		return lastLicensingStatus.license;
	}

	private void wakeupInstance() {
		log.trace("wakeupInstance delayRefreshIntervalSeconds={}", delayRefreshIntervalSeconds);
		// the refresh thread waits on licenseRefreshLock, so that object must be notified
		synchronized (licenseRefreshLock) {
			licenseRefreshLock.notifyAll();
		}
	}

	/**
	 * Shortcut to get away from checking license status object multiple times.
	 */
	public boolean hasValidLicense() {
		return getLastLicensingStatus().isValid();
	}

	/**
	 * Clears the listeners, stops the watcher thread and stops the lease manager.
	 */
	public void dispose() {
		log.info("Disposing of watcher: {}", this);
		licenseStatusChangeListeners.clear();
		initialLicenseStatusChangeListeners.clear();

		// Local copy, because the field is cleared just below.
		Thread refreshThread = this.refreshThread;
		if (refreshThread != null) {
			// Clearing refreshThread makes the refresh loop stop
			this.refreshThread = null;
			wakeupInstance();
			// The interrupt also covers a thread busy in periodicRefreshFunction rather than
			// waiting.
			refreshThread.interrupt();
			try {
				// wait not longer than half second for this thread to stop
				refreshThread.join(500L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
			// Throwing here skips the stopLeaseManager call below.
			if (refreshThread.isAlive()) {
				// hasn't stopped - also throw...
				throw new IllegalStateException("refreshThread did not stop when interrupted");
			}
		}
		try {
			licensing.stopLeaseManager();
			log.info("LeaseManager stopped");
		} catch (Throwable ex) {
			log.error("Couldn't stop LeaseManager", ex);
		}
	}

	/**
	 * If the last status is no longer loading then notifies given listener right away.
	 * Otherwise schedules waiting until licensing system gets initialized, to only notify after that.
	 */
	public void listenForRealLicenseStatusOnce(Listener listener) {
		if (lastLicensingStatus.isLoading()) {
			listenForInitialLicenseStatus(listener);
		} else {
			// Called synchronously on the caller's thread.
			listener.licenseStatusChanged(lastLicensingStatus);
		}
	}

	/**
	 * Listen for all status changes (even before initialization).
	 * Immediately notifies with the last known status.
	 * After that immediate feedback notifies after every next real status change event.
	 */
	public void listenForRealLicenseStatus(Listener listener) {
		// Registered before the immediate call, so a change arriving in between is still
		// delivered.
		listenForLicenseChange(listener);
		listener.licenseStatusChanged(getLastLicensingStatus());
	}
}
