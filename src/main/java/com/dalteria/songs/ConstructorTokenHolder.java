package com.dalteria.songs;

/**
 * This class holds a ConstructorToken.
 */
@SuppressWarnings("unused")
final class ConstructorTokenHolder {
	/**
	 * Created once at class initialization, and the byte value is never read.
	 */
	public static final ConstructorToken token = new ConstructorToken((byte) 0);
}
