// Stands in for androidx.viewbinding (not served by Maven Central): only what ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

/** A binding to the views of one layout. */
public interface ViewBinding {
    View getRoot();
}
