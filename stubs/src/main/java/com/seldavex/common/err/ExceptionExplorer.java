// Stand-in for the maker's common library: tells whether an exception was caused by given types.
package com.seldavex.common.err;

/**
 * Looks through a throwable's cause chain.
 */
public class ExceptionExplorer {

	private final Throwable throwable;

	private ExceptionExplorer(Throwable throwable) {
		this.throwable = throwable;
	}

	public static ExceptionExplorer of(Throwable throwable) {
		return new ExceptionExplorer(throwable);
	}

	@SafeVarargs
	public final boolean isCausedBy(Class<? extends Throwable>... types) {
		for (Throwable t = throwable; t != null; t = t.getCause())
			for (Class<? extends Throwable> type : types)
				if (type.isInstance(t))
					return true;
		return false;
	}
}
