package com.dalteria.songs;

/**
 * This class holds a PrivateToken.
 */
@SuppressWarnings("unused")
final class PrivateTokenHolder {
	/**
	 * Created once at class initialization, and the byte value is never read.
	 */
	public static final PrivateToken token = new PrivateToken((byte) 0);

}
