/*
 * Stand-in for the WebView engine's reading of a file picker's result. The real
 * WebChromeClient.FileChooserParams.parseResult asks the engine (WebViewFactory.getProvider()),
 * which Robolectric does not have; this shadow does that work on the answer it is given.
 */
package com.example.sameow;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    /**
     * An OK result gives back each item of its clip data when several files were chosen, else its
     * data URI; a cancel or an answer with no URI gives null.
     */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
