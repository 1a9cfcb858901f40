/*
 * Shows views full screen by placing a tagged container over the activity window's decor view.
 * Views are moved in with addView. show attaches the container, hides each other decor child while
 * recording its visibility by child index, and flips the system bar flags. hide undoes these
 * steps, so show and hide must alternate.
 */
package com.draleno.omplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.HashMap;
import java.util.Map;

public class OMFullScreenManager {
  private final String FULLSCREEN_TAG = "fullscreen";

  private LinearLayout fullScreenView = null;
  private ViewGroup rootView = null;
  private Activity activity = null;
  private Map<Integer, Integer> viewVisibility = new HashMap<Integer, Integer>();

  /**
   * Needs a current activity; the container is inflated without a parent and only attached in
   * show.
   */
  public OMFullScreenManager(ThemedReactContext reactContext) {
    activity = reactContext.getCurrentActivity();

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    fullScreenView = (LinearLayout) inflater.inflate(R.layout.fullscreen, null);
    // The tag lets hideSiblings and restoreSiblings skip the container.
    fullScreenView.setTag(FULLSCREEN_TAG);

    rootView = (ViewGroup)activity.getWindow().getDecorView();
  }

  @Override
  protected void finalize() throws Throwable {
    // Detaches the container if it is still attached when the manager is collected.
    if (rootView != null && fullScreenView != null) {
      rootView.removeView(fullScreenView);
    }

    super.finalize();
  }

  public void addView(View view) {
    fullScreenView.addView(view);
  }

  public void removeView(View view) {
    fullScreenView.removeView(view);
  }

  public void show() {
    // Makes the container fill the whole decor view.
    fullScreenView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    rootView.addView(fullScreenView);
    hideSiblings();
    toggleHideyBar();
  }

  public void hide() {
    if (fullScreenView != null) {
      rootView.removeView(fullScreenView);
    }
    restoreSiblings();
    toggleHideyBar();
  }

  /**
   * INVISIBLE keeps the hidden views' layout space. Visibility is keyed by child index, so
   * restoring assumes the decor children keep their order.
   */
  private void hideSiblings() {
    int count = rootView.getChildCount();
    for (int i = 0; i < count; ++i) {
      View childView = rootView.getChildAt(i);

      if (!FULLSCREEN_TAG.equals(childView.getTag())) {
        viewVisibility.put(i, childView.getVisibility());
        childView.setVisibility(View.INVISIBLE);
      }
    }
  }

  private void restoreSiblings() {
    int count = rootView.getChildCount();
    for (int i = 0; i < count; ++i) {
      View childView = rootView.getChildAt(i);

      if (!FULLSCREEN_TAG.equals(childView.getTag())) {
        // Children without a recorded entry keep their current visibility; entries stay in the map
        // and are overwritten by the next show.
        Integer visibility = viewVisibility.get(Integer.valueOf(i));
        if (visibility != null) {
          childView.setVisibility(visibility);
        }
      }
    }
  }

  // This snippet toggles the system bars.
  public void toggleHideyBar() {
    // The UI options currently enabled are represented by a bitfield.
    // getSystemUiVisibility() gives us that bitfield.
    int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
    // XOR flips each flag, so a flag that was clear becomes set on show and clear again on hide.
    int newUiOptions = uiOptions;

    // Navigation bar hiding:  Backwards compatible to ICS.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    // Status bar hiding: Backwards compatible to Jellybean
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    // Sticky immersive mode
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
  }

}
