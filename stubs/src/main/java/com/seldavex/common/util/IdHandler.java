// Stand-in for the maker's common library: unique, time-ordered long ids.
package com.seldavex.common.util;

import com.seldavex.common.env.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Unique, time-ordered long ids in the style of Snowflake: milliseconds since 2015-01-01 UTC in
 * the high bits, then a 10-bit node number (setting or system property "jvm.no", 0-1023) and a
 * 12-bit sequence within the millisecond. Ids made after early 2015 have at least 16 digits.
 */
public class IdHandler {

	private static final long EPOCH = 1420070400000L;
	private static final int NODE_BITS = 10;
	private static final int SEQUENCE_BITS = 12;
	private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;
	private static final IdHandler INSTANCE = new IdHandler(Config.getInt("jvm.no", 0));

	private final long node;
	private long lastTime = -1;
	private long sequence;

	IdHandler(int node) {
		if (node < 0 || node >= 1 << NODE_BITS)
			throw new IllegalArgumentException("jvm.no must be 0-" + ((1 << NODE_BITS) - 1) + ": " + node);
		this.node = node;
	}

	public static IdHandler getInstance() {
		return INSTANCE;
	}

	public synchronized long generateId() {
		long now = Math.max(System.currentTimeMillis(), lastTime);
		if (now == lastTime) {
			sequence = (sequence + 1) & SEQUENCE_MASK;
			if (sequence == 0) {
				while (now <= lastTime)
					now = System.currentTimeMillis();
			}
		} else {
			sequence = 0;
		}
		lastTime = now;
		return ((now - EPOCH) << (NODE_BITS + SEQUENCE_BITS)) | (node << SEQUENCE_BITS) | sequence;
	}

	/**
	 * The creation time of the id in epoch milliseconds.
	 */
	public long extractTimeBits(Long id) {
		return (id >>> (NODE_BITS + SEQUENCE_BITS)) + EPOCH;
	}

	/**
	 * The local creation date of the id as "yyyy/MM/dd".
	 */
	public String extractYmdPath(long id) {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(extractTimeBits(id)));
	}
}
