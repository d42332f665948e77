/*
 * A marker type that code outside this package cannot construct; same-package code builds it
 * through the byte constructor, whose argument is ignored.
 */
package com.brilezo.guitarinstrumental.audio;

public final class PrivateCtorTag {
    private PrivateCtorTag()
    {
    }

    PrivateCtorTag(final byte unused)
    {
        this();
    }
}
