package com.google.android.gms.common.images;

import android.net.Uri;

/** Stand-in for Play services' WebImage: an image's address in cast metadata. */
public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
