package de.seltato.meinchatportal.views.synced_scrollviews;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its scroll views at the same vertical position: when one scrolls, the others follow.
 * Clients are held weakly, so the views of destroyed pages drop out by themselves.
 */
public class ScrollManager {
	private final List<WeakReference<SyncedScrollView>> mClients = new ArrayList<>();
	private int mScrollY;
	/**
	 * Stops a feedback loop: scrolling the other views fires their onScrollChanged, which calls
	 * back in here.
	 */
	private boolean mSyncing;

	public void addScrollClient(final SyncedScrollView view) {
		if (view == null)
			return;
		// Drops cleared references and any earlier entry for the same view, so no view is held
		// twice.
		for (Iterator<WeakReference<SyncedScrollView>> it = mClients.iterator(); it.hasNext();) {
			SyncedScrollView client = it.next().get();
			if (client == null || client == view)
				it.remove();
		}
		mClients.add(new WeakReference<>(view));
		view.setScrollManager(this);
		// A new or recreated page starts at the position of the others once it is laid out.
		view.post(new Runnable() {
			@Override
			public void run() {
				mSyncing = true;
				view.scrollTo(view.getScrollX(), mScrollY);
				mSyncing = false;
			}
		});
	}

	void onClientScrolled(SyncedScrollView sender, int y) {
		if (mSyncing)
			return;
		mSyncing = true;
		// Kept for pages added later, which start at this position.
		mScrollY = y;
		for (WeakReference<SyncedScrollView> ref : mClients) {
			SyncedScrollView client = ref.get();
			if (client != null && client != sender)
				client.scrollTo(client.getScrollX(), y);
		}
		mSyncing = false;
	}
}
