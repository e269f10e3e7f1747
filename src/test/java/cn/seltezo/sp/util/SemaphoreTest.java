/*
 * Checks that Semaphore lets readers share while a writer waits, and keeps readers and other
 * writers out while a writer holds it. Other threads are judged to be blocked if they are still
 * alive after a 300 ms join. Once the holder releases, they must finish within 5 seconds. The main
 * thread releases locks that worker threads took before they ended, so the test expects holds not
 * tied to the thread that took them.
 */
package cn.seltezo.sp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SemaphoreTest {

	/** Starts a thread that takes the write lock, or a read if reader is set. */
	private static Thread start(final Semaphore semaphore, final boolean reader) {
		Thread t = new Thread() {
			public void run() {
				try {
					if (reader) {
						semaphore.waitReadSemaphore();
					} else {
						semaphore.lock();
					}
				} catch (InterruptedException ignore) {
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void readersShareAndAWriterWaitsForThem() throws Exception {
		final Semaphore semaphore = new Semaphore();
		semaphore.waitReadSemaphore();
		semaphore.waitReadSemaphore();
		// The writer starts while the main thread holds two reads, so it must wait for both to be
		// released.
		Thread writer = start(semaphore, false);
		semaphore.releaseReadSemaphore();
		writer.join(300);
		// One of two reads has been released, so the writer must still be blocked.
		assertTrue("writer went in beside a reader", writer.isAlive());
		semaphore.releaseReadSemaphore();
		writer.join(5000);
		assertFalse(writer.isAlive());

		// The writer thread has ended still holding the lock, so a new reader must wait.
		Thread reader = start(semaphore, true);
		reader.join(300);
		assertTrue("reader went in beside the writer", reader.isAlive());
		// The main thread releases the lock the finished writer thread took.
		semaphore.unlock();
		reader.join(5000);
		assertFalse(reader.isAlive());

		// Releases the read the finished reader thread took, leaving the semaphore free for the
		// main thread's own lock.
		semaphore.releaseReadSemaphore();
		semaphore.lock();
		writer = start(semaphore, false);
		writer.join(300);
		// While the main thread holds the lock, a second writer must block.
		assertTrue("writer went in beside another writer", writer.isAlive());
		semaphore.unlock();
		writer.join(5000);
		assertFalse(writer.isAlive());
	}
}
