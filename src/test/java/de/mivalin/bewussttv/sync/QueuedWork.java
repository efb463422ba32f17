package de.mivalin.bewussttv.sync;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's part for queued work: under Robolectric the job scheduler only records a job, so this
 * shadow keeps each queued intent, and {@link #run()} hands them to SyncService as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
	private static final List<Intent> queue = new ArrayList<>();

	@Override
	@Implementation
	public int enqueue(JobInfo job, JobWorkItem work) {
		synchronized (queue) {
			queue.add(work.getIntent());
		}
		return super.enqueue(job, work);
	}

	/** Runs every queued sync, including those queued meanwhile; returns how many ran. */
	public static int run() {
		int count = 0;
		while (true) {
			Intent next;
			synchronized (queue) {
				if (queue.isEmpty()) return count;
				next = queue.remove(0);
			}
			Robolectric.buildService(SyncService.class).create().get().onHandleWork(next);
			count++;
		}
	}

	public static void clear() {
		synchronized (queue) {
			queue.clear();
		}
	}
}
