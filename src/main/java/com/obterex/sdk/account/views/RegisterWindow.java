package com.obterex.sdk.account.views;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for registering an email account.
 */
public class RegisterWindow extends BaseWindow {
  private static final int MIN_PASSWORD_LEN = 6;
  /**
   * Inflated once, from the activity current at first class use, and shared by every instance.
   */
  private static final View view;

  static {
    Activity activity = ContextUtils.getCurrentActivity();

    LayoutInflater inflater =
        (LayoutInflater)
            activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    view =
        inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_register"), null, false);
  }

  public RegisterWindow() {
    super(view, WindowId.Register);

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

            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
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

            Map<String, String> registerData = new HashMap<>();
            registerData.put("email", email);
            registerData.put("password", password);

            ObterexAccount.getInstance().register(registerData);
          }
        });
  }
}
