package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.content.Intent;

/**
 * The share item's action provider, named by the options menu. The screens set its history file
 * and share intent through the two short names below.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }

    /** Sets the file the share history is kept in. */
    public void a(String shareHistoryFile) {
        setShareHistoryFileName(shareHistoryFile);
    }

    /** Sets the intent the share targets receive. */
    public void a(Intent shareIntent) {
        setShareIntent(shareIntent);
    }
}
