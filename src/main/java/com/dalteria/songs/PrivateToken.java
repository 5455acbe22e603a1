package com.dalteria.songs;

/**
 * A token whose single instance is held by {@link PrivateTokenHolder}.
 */
@SuppressWarnings("unused")
public final class PrivateToken {
	/**
	 * Prevents others from obtaining an instance of this class.
	 */
	private PrivateToken() {}

	/**
	 * Lets the holder create the single instance.
	 */
	PrivateToken(byte b) {
		// The byte argument is ignored and only distinguishes this constructor's signature.
		this();
	}
}
