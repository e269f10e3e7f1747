/*
 * Acts as a readers-writer lock on the object's own monitor: several readers may hold it at once
 * while no writer does, and a writer waits until the reader count is zero and no writer holds it.
 */
package cn.seltezo.sp.util;

public class Semaphore {
	boolean m_lock = false;

	int     m_readCount = 0;

	/**
	 * Constructor
	 */
	public Semaphore() {
		m_lock = false;
	}

	/**
	 * Constructor
	 */
	public Semaphore( boolean lock ) {
		m_lock = lock;
	}

	/** 申请写，独占 **/
	public synchronized void lock() throws java.lang.InterruptedException {
		while ( m_readCount > 0 || m_lock ) {
			wait();
		}

		m_lock = true;
	}

	/** 写完成，释放 **/
	public synchronized void unlock() {
		m_lock = false;
		notifyAll();
	}

	/** 申请读 **/
	public synchronized void waitReadSemaphore() throws java.lang.InterruptedException {
		while ( m_lock ) {
			wait();
		}

		m_readCount++;
	}

	/** 申请读，设定超时时间 **/
	public synchronized void waitReadSemaphore( long timeoutMillis ) throws java.lang.InterruptedException {
		while ( m_lock ) {
			wait( timeoutMillis );
		}

		m_readCount++;
	}

	/** 读完毕，可以申请写 **/
	public synchronized void releaseReadSemaphore() {
		// notifyAll rather than notify, so waiting writers and readers all wake and recheck their
		// loop conditions.
		m_readCount--;
		notifyAll();
	}

}
