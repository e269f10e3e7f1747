package cn.seltezo.sp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SemaphoreTest {

	@Test
	public void readersShareAndAWriterWaitsForThem() throws Exception {
		final Semaphore semaphore = new Semaphore();
		semaphore.waitReadSemaphore();
		semaphore.waitReadSemaphore();
		Thread writer = new Thread() {
			public void run() {
				try {
					semaphore.lock();
				} catch (InterruptedException ignore) {
				}
			}
		};
		writer.start();
		semaphore.releaseReadSemaphore();
		writer.join(300);
		assertTrue("writer went in beside a reader", writer.isAlive());
		semaphore.releaseReadSemaphore();
		writer.join(5000);
		assertFalse(writer.isAlive());

		Thread reader = new Thread() {
			public void run() {
				try {
					semaphore.waitReadSemaphore();
				} catch (InterruptedException ignore) {
				}
			}
		};
		reader.start();
		reader.join(300);
		assertTrue("reader went in beside the writer", reader.isAlive());
		semaphore.unlock();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}
}
