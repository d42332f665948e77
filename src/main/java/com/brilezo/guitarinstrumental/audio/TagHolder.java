/*
 * Holds one shared PrivateCtorTag, created once when this class is initialised.
 */
package com.brilezo.guitarinstrumental.audio;

final class TagHolder {
    public static final PrivateCtorTag tag = new PrivateCtorTag((byte) 0);
}
