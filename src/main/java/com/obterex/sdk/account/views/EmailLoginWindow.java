/*
 * Builds the email sign-in form from the fp__account_email_login layout. A tap of its button
 * checks the fields with isFormValid and, if they pass, hands the email and password to
 * ObterexAccount's email login. WindowManager creates this window the first time EmailLogin is
 * shown for an activity. The passport's answer reaches the game through the callback that
 * ObterexAccount holds from the game's last login or bind call.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for signing in with an email and password.
 */
public class EmailLoginWindow extends BaseWindow {
  /**
   * Inflated from the activity current when the window is made; WindowManager makes the
   * windows anew for each activity.
   */
  private final View view;

  public EmailLoginWindow() {
    super(inflate("fp__account_email_login"), WindowId.EmailLogin);
    view = getView();

    final Activity activity = ContextUtils.getCurrentActivity();
    final EditText emailField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
    final EditText passwordField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));

    Button loginButton =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_button"));
    // Clearing the transformation method shows the button label as written, without a text
    // transformation such as all caps.
    loginButton.setTransformationMethod(null);

    emailField.setText("");
    passwordField.setText("");

    emailField.requestFocus();

    loginButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            // Passing null as the confirmation skips the password-match check. A failed check has
            // already shown its toast, so the tap simply ends with no request.
            if (!isFormValid(activity, email, password, null)) {
              return;
            }

            Map<String, String> loginData = new HashMap<>();
            loginData.put("email", email);
            loginData.put("password", password);

            ObterexAccount.getInstance().login(ObterexAccountType.Email, loginData);
          }
        });
  }
}
