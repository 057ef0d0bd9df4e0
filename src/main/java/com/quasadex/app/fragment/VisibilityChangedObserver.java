/*
 * Callback for being told that a visibility has changed, passed as a single flag.
 */
package com.quasadex.app.fragment;

public interface VisibilityChangedObserver 
{
    public void onVisibilityChanged(boolean visibility);
}
