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
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for signing in with an email and password.
 */
public class EmailLoginWindow extends BaseWindow {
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
        inflater.inflate(
            ResourceUtils.getLayoutId(activity, "fp__account_email_login"), null, false);
  }

  public EmailLoginWindow() {
    super(view, WindowId.EmailLogin);

    final Activity activity = ContextUtils.getCurrentActivity();
    final EditText emailField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
    final EditText passwordField =
        (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));

    Button loginButton =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_button"));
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

            Map<String, String> loginData = new HashMap<>();
            loginData.put("email", email);
            loginData.put("password", password);

            ObterexAccount.getInstance().login(ObterexAccountType.Email, loginData);
          }
        });
  }
}
