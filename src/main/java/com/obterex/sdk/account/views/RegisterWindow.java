/*
 * Builds the email registration form from the fp__account_register layout. A tap of its button
 * checks the email, password and confirmation with isFormValid and, if they pass, asks
 * ObterexAccount to register. That request also signs in to the new account and stores its
 * creation time. WindowManager creates this window the first time Register is shown for an
 * activity, and results go to the callback ObterexAccount holds from the game's last login or bind
 * call.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for registering an email account.
 */
public class RegisterWindow extends BaseWindow {
  /**
   * Inflated from the activity current when the window is made; WindowManager makes the
   * windows anew for each activity.
   */
  private final View view;

  public RegisterWindow() {
    super(inflate("fp__account_register"), WindowId.Register);
    view = getView();

    final Activity activity = ContextUtils.getCurrentActivity();
    final EditText emailField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
    final EditText passwordField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
    final EditText confirmPasswordField =
        (EditText)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));

    Button registerButton =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_register_button"));
    // Shows the button label without any text transformation.
    registerButton.setTransformationMethod(null);

    emailField.setText("");
    passwordField.setText("");
    confirmPasswordField.setText("");

    emailField.requestFocus();

    registerButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();

            // Unlike the login form, this passes the confirmation, so an empty or different second
            // password is refused with its toast before any request goes out.
            if (!isFormValid(activity, email, password, confirmPassword)) {
              return;
            }

            Map<String, String> registerData = new HashMap<>();
            registerData.put("email", email);
            registerData.put("password", password);

            ObterexAccount.getInstance().register(registerData);
          }
        });
  }
}
