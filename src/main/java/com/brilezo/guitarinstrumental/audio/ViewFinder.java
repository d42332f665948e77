/*
 * Delegates to View.findViewById, so the search starts at root and covers its descendants.
 */
package com.brilezo.guitarinstrumental.audio;

import android.view.View;

// 広告ビューの中から id でビューを探す
final class ViewFinder {
    /** The view with the given id in root's tree (root included), or null. */
    static View findView(View root, int id) {
        return root.findViewById(id);
    }
}
