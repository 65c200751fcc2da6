/*
 * Builds a typed holder for the main screen's views: find bar, progress bar, URL field, web view
 * and navigation buttons. Callers either inflate the layout through one of the two inflate methods
 * or pass an existing root to bind. Both paths end in bind, which looks up each child by id and
 * checks that none is missing before calling the private constructor. The resulting object keeps
 * the root and exposes every found view as a final field, so all lookups happen once, up front.
 */
package com.elsaren.swyft.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsaren.swyft.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * The view handed to bind; getRoot returns it, and every public field below is a descendant of
     * it found by id.
     */
    private final LinearLayout rootView;

    public final LinearLayout findBar;
    public final ImageButton findClose;
    public final TextView findCount;
    public final EditText findInput;
    public final ImageButton findNext;
    public final ImageButton findPrev;
    public final ProgressBar progress;
    public final EditText urlBar;
    public final WebView webView;
    public final ImageButton btnBack;
    public final ImageButton btnForward;
    public final ImageButton btnReload;
    public final ImageButton btnMenu;

    private ActivityMainBinding(LinearLayout rootView, LinearLayout findBar,
                                ImageButton findClose, TextView findCount,
                                EditText findInput, ImageButton findNext, ImageButton findPrev,
                                ProgressBar progress, EditText urlBar,
                                WebView webView, ImageButton btnBack, ImageButton btnForward,
                                ImageButton btnReload, ImageButton btnMenu) {
        this.rootView = rootView;
        this.findBar = findBar;
        this.findClose = findClose;
        this.findCount = findCount;
        this.findInput = findInput;
        this.findNext = findNext;
        this.findPrev = findPrev;
        this.progress = progress;
        this.urlBar = urlBar;
        this.webView = webView;
        this.btnBack = btnBack;
        this.btnForward = btnForward;
        this.btnReload = btnReload;
        this.btnMenu = btnMenu;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the layout is inflated without a parent's layout params
     * and stays detached until the caller adds it somewhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false and adds the view afterwards. With false,
        // LayoutInflater returns the inflated layout's own root rather than the parent, and bind
        // needs that root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup yields null when no descendant has that id. Each cast throws ClassCastException
     * if the view found has a different type, and that happens before any missing-view check runs.
     */
    public static ActivityMainBinding bind(View rootView) {
        LinearLayout findBar         = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.findBar);
        ImageButton findClose        = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.findClose);
        TextView findCount           = (TextView) ViewBindings.findChildViewById(rootView, R.id.findCount);
        EditText findInput           = (EditText) ViewBindings.findChildViewById(rootView, R.id.findInput);
        ImageButton findNext         = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.findNext);
        ImageButton findPrev         = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.findPrev);
        ProgressBar progress         = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.progress);
        EditText urlBar              = (EditText) ViewBindings.findChildViewById(rootView, R.id.urlBar);
        WebView webView              = (WebView) ViewBindings.findChildViewById(rootView, R.id.webView);
        ImageButton btnBack          = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.btnBack);
        ImageButton btnForward       = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.btnForward);
        ImageButton btnReload        = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.btnReload);
        ImageButton btnMenu          = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.btnMenu);

        // The first missing view, in this order, is the one reported
        requireView(rootView, btnBack, R.id.btnBack);
        requireView(rootView, btnForward, R.id.btnForward);
        requireView(rootView, btnMenu, R.id.btnMenu);
        requireView(rootView, btnReload, R.id.btnReload);
        requireView(rootView, findBar, R.id.findBar);
        requireView(rootView, findClose, R.id.findClose);
        requireView(rootView, findCount, R.id.findCount);
        requireView(rootView, findInput, R.id.findInput);
        requireView(rootView, findNext, R.id.findNext);
        requireView(rootView, findPrev, R.id.findPrev);
        requireView(rootView, progress, R.id.progress);
        requireView(rootView, urlBar, R.id.urlBar);
        requireView(rootView, webView, R.id.webView);

        // The root itself must be a LinearLayout. Any other root type fails on this cast, but only
        // after every required child has been found.
        return new ActivityMainBinding((LinearLayout) rootView, findBar,
                findClose, findCount, findInput, findNext, findPrev,
                progress, urlBar, webView,
                btnBack, btnForward, btnReload, btnMenu);
    }

    /**
     * getResourceName turns the numeric id into its resource name, so the message names the view,
     * such as btnBack, rather than a bare number. The check throws only for null; any non-null
     * view passes without further inspection.
     */
    private static void requireView(View rootView, View view, int id) {
        if (view == null) {
            String resourceName = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
    }
}
