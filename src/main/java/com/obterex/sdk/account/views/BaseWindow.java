package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * A window of the account UI: the view that WindowManager shows for one WindowId.
 */
public abstract class BaseWindow {
  private static final int MIN_PASSWORD_LEN = 6;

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

  /**
   * Inflates a layout with the current activity, for a window's view.
   */
  protected static View inflate(String layoutName) {
    Activity activity = ContextUtils.getCurrentActivity();
    LayoutInflater inflater =
        (LayoutInflater)
            activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return inflater.inflate(ResourceUtils.getLayoutId(activity, layoutName), null, false);
  }

  /**
   * The checks of BindAccountWithEmailWindow's form: a valid email, a password of at least six
   * characters and, unless confirmPassword is null, the same password again. The first failure
   * shows its toast and gives false.
   */
  protected static boolean isFormValid(
      Activity activity, String email, String password, String confirmPassword) {
    String error = null;
    if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      error = "fp__account_error_invalid_email";
    } else if (password.length() < MIN_PASSWORD_LEN) {
      error = "fp__account_error_min_password_len";
    } else if (confirmPassword != null
        && (confirmPassword.isEmpty() || !confirmPassword.equals(password))) {
      error = "fp__account_error_password_not_match";
    }
    if (error != null) {
      Toast.makeText(activity, ResourceUtils.getStringId(activity, error), Toast.LENGTH_SHORT)
          .show();
    }
    return error == null;
  }
}
