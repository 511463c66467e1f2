package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.obterex.sdk.utils.ContextUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the account windows one at a time in a single dialog of the current activity, and keeps
 * the stack of shown windows that back() returns through.
 */
public class WindowManager {
  private static final WindowManager instance = new WindowManager();

  /**
   * Each window is made the first time it is shown and kept while the current activity stays.
   */
  private final Map<WindowId, BaseWindow> windows = new EnumMap<>(WindowId.class);
  private final Deque<WindowId> stack = new ArrayDeque<>();
  private Dialog dialog;
  private Activity dialogActivity;

  public static WindowManager getInstance() {
    return instance;
  }

  /**
   * Shows the window on top of the stack; a window shown before is reloaded.
   */
  public void showWindow(WindowId id) {
    // Windows made for an earlier activity hold its views: they are made anew for this one.
    if (dialogActivity != ContextUtils.getCurrentActivity()) {
      windows.clear();
      stack.clear();
    }
    BaseWindow window = windows.get(id);
    if (window == null) {
      window = createWindow(id);
      windows.put(window.getId(), window);
    } else {
      window.reload();
    }
    stack.push(id);
    show(window);
  }

  /**
   * Leaves the top window for the one under it, or closes the dialog when none is left.
   */
  public void back() {
    stack.poll();
    WindowId previous = stack.peek();
    if (previous == null) {
      closeAll();
    } else {
      show(windows.get(previous));
    }
  }

  public void closeAll() {
    stack.clear();
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  public boolean isUserCenterInStack() {
    return stack.contains(WindowId.UserCenter);
  }

  private BaseWindow createWindow(WindowId id) {
    switch (id) {
      case MainLogin:
        return new MainLoginWindow();
      case EmailLogin:
        return new EmailLoginWindow();
      case Register:
        return new RegisterWindow();
      case BindAccount:
        return new BindAccountWindow();
      case BindAccountWithEmail:
        return new BindAccountWithEmailWindow();
      case SwitchAccount:
        return new SwitchAccountWindow();
      default:
        throw new IllegalArgumentException("No window for " + id);
    }
  }

  /**
   * Puts the window's view in the dialog, made anew when the current activity changed. The back key
   * cancels the dialog, which goes back one window.
   */
  private void show(BaseWindow window) {
    Activity activity = ContextUtils.getCurrentActivity();
    if (dialog == null || dialogActivity != activity) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      dialog = new Dialog(activity);
      dialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              back();
            }
          });
      dialogActivity = activity;
    }

    View view = window.getView();
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    dialog.setContentView(view);
    if (!dialog.isShowing()) {
      dialog.show();
    }
  }
}
