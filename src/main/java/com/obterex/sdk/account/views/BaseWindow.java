package com.obterex.sdk.account.views;

import android.view.View;

/**
 * A window of the account UI: the view that WindowManager shows for one WindowId.
 */
public abstract class BaseWindow {
  private final View view;
  private final WindowId id;

  public BaseWindow(View view, WindowId id) {
    this.view = view;
    this.id = id;
  }

  public View getView() {
    return view;
  }

  public WindowId getId() {
    return id;
  }

  /**
   * Called by WindowManager each time the window is shown again.
   */
  public void reload() {
    // Nothing to refresh by default; windows that show changing state override this.
  }
}
