/*
 * Gathers the views of the activity_main layout into one object so callers reach each child
 * through a typed field. inflate creates the layout and passes its root to bind. bind looks up
 * each required child by resource ID and builds the instance through the private constructor,
 * which is the only place the fields are set. getRoot returns the ConstraintLayout the layout was
 * inflated as.
 */
package dev.dorvivik.delta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import dev.dorvivik.delta.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final BottomNavigationView navigationBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textView;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button button,
      @NonNull ConstraintLayout container, @NonNull BottomNavigationView navigationBar,
      @NonNull ProgressBar progressBar, @NonNull TextView textView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.button = button;
    this.container = container;
    this.navigationBar = navigationBar;
    this.progressBar = progressBar;
    this.textView = textView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToParent false and added by hand afterwards, so parent only
    // supplies layout params here. When attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block sends every failed lookup to one error path. id always holds the ID looked
    // up last, so the message names the view that was missing.
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // container is the root itself, cast rather than looked up, so rootView must be a
      // ConstraintLayout or this cast throws ClassCastException.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.navigationBar;
      BottomNavigationView navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, button, container, navigationBar,
          progressBar, textView, webView);
    }
    // This is reached only when a lookup returned null. getResourceName turns the numeric ID into
    // its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
