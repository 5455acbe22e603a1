package com.dalteria.songs;

/**
 * A token whose single instance is held by {@link ConstructorTokenHolder}.
 */
@SuppressWarnings("unused")
public final class ConstructorToken {
	/**
	 * Prevents others from obtaining an instance of this class.
	 */
	private ConstructorToken() {}

	/**
	 * Lets the holder create the single instance.
	 */
	ConstructorToken(byte b) {
		// The byte argument is ignored and only distinguishes this constructor's signature.
		this();
	}
}
