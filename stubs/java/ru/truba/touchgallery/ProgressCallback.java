// Stand-in written for this project for an outside library that no registry serves.
package ru.truba.touchgallery;

import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

/**
 * A Picasso callback that carries the progress bar of the image being loaded.
 * Callers implement onSuccess() and onError().
 */
public abstract class ProgressCallback implements Callback {

    protected ProgressBar progressBar;

    public ProgressCallback(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
