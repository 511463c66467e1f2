package com.obterex.sdk.account.views;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Asks before switching accounts: confirming logs out and opens the main login window.
 */
public class SwitchAccountWindow extends BaseWindow {
  /**
   * Inflated from the activity current when the window is made; WindowManager makes the
   * windows anew for each activity.
   */
  private final View view;

  public SwitchAccountWindow() {
    super(inflate("fp__account_switch_account"), WindowId.SwitchAccount);
    view = getView();

    Activity activity = ContextUtils.getCurrentActivity();
    Button confirmButton =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_switch_button"));
    Button cancelButton =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_cancel_button"));
    confirmButton.setTransformationMethod(null);
    cancelButton.setTransformationMethod(null);

    confirmButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().logout();
            WindowManager.getInstance().closeAll();
            WindowManager.getInstance().showWindow(WindowId.MainLogin);
          }
        });

    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            WindowManager.getInstance().back();
          }
        });
  }
}
