/*
 * Ends a timed-out request, reporting the stored interim network fix as final if there is one and
 * a timeout otherwise.
 */
package jp.quavalor.popinfo.sdk;

final class TimeoutTask implements Runnable {
	final LocationFetcher fetcher;

	TimeoutTask(LocationFetcher fetcher) {
		this.fetcher = fetcher;
	}

	@Override
	public final void run() {
		fetcher.cancel();
		if (fetcher.pendingLocation != null) {
			fetcher.callback.onReceiveLocation(fetcher, fetcher.pendingLocation, true);
		} else {
			fetcher.callback.onTimeout(fetcher);
		}
	}
}
