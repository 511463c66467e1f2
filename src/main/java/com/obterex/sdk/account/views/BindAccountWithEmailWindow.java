/*
 * Collects an email and a password entered twice, then asks ObterexAccount to bind the current
 * session to that email login. Clicking send checks the email format first, then the password
 * length, then the confirmation. The first check that fails shows a short toast and stops, and
 * only input that passes all three checks reaches bind.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class BindAccountWithEmailWindow extends BaseWindow {
  /**
   * Minimum password length in characters: "abcde" (5) is rejected and "abcdef" (6) passes.
   */
  private static final int MIN_PASSWORD_LEN = 6;
  /**
   * Inflated from the activity current when the window is made; WindowManager makes the
   * windows anew for each activity.
   */
  private final View view;

  public BindAccountWithEmailWindow() {
    super(inflate("fp__account_bind_account_with_email"), WindowId.BindAccountWithEmail);
    view = getView();

    final Activity activity = ContextUtils.getCurrentActivity();
    final EditText emailField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
    final EditText passwordField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
    final EditText confirmPasswordField =
        (EditText)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));

    Button sendButton =
        (Button)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_with_email_button"));
    sendButton.setTransformationMethod(null);

    // The fields start empty each time the window is made, and the email field takes focus.
    emailField.setText("");
    passwordField.setText("");
    confirmPasswordField.setText("");

    emailField.requestFocus();

    sendButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();

            // matches() requires the whole text to fit Patterns.EMAIL_ADDRESS, so text with
            // leading or trailing spaces fails.
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
              // Each toast is posted through runOnUiThread on the activity captured when the
              // window was made.
              activity.runOnUiThread(
                  new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(
                              activity,
                              ResourceUtils.getStringId(activity, "fp__account_error_invalid_email"),
                              Toast.LENGTH_SHORT)
                          .show();
                    }
                  });
              return;
            }

            // Length counts chars as typed; the password is not trimmed.
            if (password.length() < MIN_PASSWORD_LEN) {
              activity.runOnUiThread(
                  new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(
                              activity,
                              ResourceUtils.getStringId(activity, "fp__account_error_min_password_len"),
                              Toast.LENGTH_SHORT)
                          .show();
                    }
                  });
              return;
            }

            // The comparison is exact and case-sensitive.
            if (confirmPassword.isEmpty() || !confirmPassword.equals(password)) {
              activity.runOnUiThread(
                  new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(
                              activity,
                              ResourceUtils.getStringId(activity, "fp__account_error_password_not_match"),
                              Toast.LENGTH_SHORT)
                          .show();
                    }
                  });
              return;
            }
            // Only validated input gets here; bind receives it under the keys "email" and
            // "password" together with the Email type.
            Map<String, String> loginData = new HashMap<>();
            loginData.put("email", email);
            loginData.put("password", password);

            ObterexAccount.getInstance().bind(ObterexAccountType.Email, loginData);
          }
        });
  }
}
