/*
 * One icon request: the index into the icon array to load and the target that gets the drawable.
 * The byte argument is ignored and only selects the package-visible constructor.
 */
package com.brilezo.guitarinstrumental.audio;

final class IconLoadRequest {
        public DrawableTarget target;
	public int index;
        final IconLoader owner;

        private IconLoadRequest(final IconLoader owner)
        {
            this.owner = owner;
        }

        IconLoadRequest(final IconLoader owner, final byte unused)
        {
            this(owner);
        }
    }
