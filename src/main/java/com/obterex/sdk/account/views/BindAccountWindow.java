/*
 * Shows the screen for linking the current session to another login type. The constructor inflates
 * the layout and looks up its widgets. Bind clicks go to ObterexAccount and navigation clicks go
 * to WindowManager, and the constructor then calls reload. reload fills the id text, decides
 * whether the switch-account button shows and fixes the set of offered bind types once.
 * setButtonsVisibility then turns that set and the session's account type into the visible
 * buttons.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashSet;
import java.util.Set;

public class BindAccountWindow extends BaseWindow {
  /**
   * Inflated from the activity current when the window is made; WindowManager makes the
   * windows anew for each activity.
   */
  private final View view;

  private ImageButton switchAccountButton;
  private Button fbBindLargeBtn;
  private Button gpBindLargeBtn;
  private ImageButton fbBindSmallBtn;
  private ImageButton gpBindSmallBtn;
  private TextView fpidText;
  private TextView bindEmailClickable;

  /**
   * The bind types on offer. This is null until the first reload fills it, and every later reload
   * reuses it.
   */
  private Set<ObterexAccountType> availableAccountTypes;

  public BindAccountWindow() {
    super(inflate("fp__account_bind_account"), WindowId.BindAccount);
    view = getView();

    Activity activity = ContextUtils.getCurrentActivity();

    switchAccountButton =
        (ImageButton)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_switch_account_button"));
    fbBindLargeBtn =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_fb_large_button"));
    gpBindLargeBtn =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_gp_large_button"));
    fbBindSmallBtn =
        (ImageButton) view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_fb_small_button"));
    gpBindSmallBtn =
        (ImageButton) view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_gp_small_button"));
    fpidText = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_fpid"));
    bindEmailClickable =
        (TextView)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_email_clickable"));

    // A null transformation shows the labels exactly as written in the resources, instead of
    // changed by the theme, for example to all capitals.
    fbBindLargeBtn.setTransformationMethod(null);
    gpBindLargeBtn.setTransformationMethod(null);

    switchAccountButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            WindowManager.getInstance().showWindow(WindowId.SwitchAccount);
          }
        });

    // The large and small button of one provider start the same bind; setButtonsVisibility shows
    // only one size at a time.
    fbBindLargeBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().bind(ObterexAccountType.Facebook);
          }
        });
    gpBindLargeBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().bind(ObterexAccountType.GooglePlus);
          }
        });

    fbBindSmallBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().bind(ObterexAccountType.Facebook);
          }
        });
    gpBindSmallBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().bind(ObterexAccountType.GooglePlus);
          }
        });

    bindEmailClickable.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            WindowManager.getInstance().showWindow(WindowId.BindAccountWithEmail);
          }
        });

    // Runs once here so the widgets are filled before the window is shown.
    reload();
  }

  /**
   * Reads the session on every call, so a session with an fpid and an account type must exist by
   * then. The id string resource holds a "{}" token, which replaceAll replaces with the session's
   * fpid.
   */
  @Override
  public void reload() {
    // Reload FPID
    fpidText.setText(
        ContextUtils.getCurrentActivity()
            .getString(
                ResourceUtils.getStringId(ContextUtils.getCurrentActivity(), "fp__account_obterex_id"))
            .replaceAll("\\{\\}", ObterexAccount.getInstance().getSession().getFpid()));

    // Show/Hide Switch Account
    if (WindowManager.getInstance().isUserCenterInStack()) {
      // The switch-account button is hidden while the user center is in the window stack and
      // offered otherwise.
      switchAccountButton.setVisibility(View.GONE);
    } else {
      switchAccountButton.setVisibility(View.VISIBLE);
    }

    // Show/Hide Bind buttons
    if (this.availableAccountTypes != null) {
      setButtonsVisibility();
    } else {
      // On the first call the progress dialog is shown and dismissed within this same call, around
      // a fixed set of bind types.
      Activity activity = ContextUtils.getCurrentActivity();
      final ProgressDialog pd = new ProgressDialog(activity);
      pd.setMessage("Please wait...");
      pd.show();

      // Email is in the set, but only Facebook and GooglePlus count toward the button layout. With
      // this set the count is 1, so only the large Facebook button shows.
      Set<ObterexAccountType> bindAccountTypes = new HashSet<ObterexAccountType>();
      bindAccountTypes.add(ObterexAccountType.Email);
      bindAccountTypes.add(ObterexAccountType.Facebook);

      this.availableAccountTypes = bindAccountTypes;
      setButtonsVisibility();

      if (pd != null && pd.isShowing()) {
        pd.dismiss();
      }
    }
  }

  /**
   * count is how many of Facebook and GooglePlus are offered. A count of 0 hides all four bind
   * buttons. A count of 1 hides both small buttons and shows that provider's large button. A count
   * of 2 hides both large buttons and shows both small ones.
   */
  private void setButtonsVisibility() {
    ObterexAccountType currentAccountType =
        ObterexAccount.getInstance().getSession().getAccountType();

    boolean fbVisible = false;
    if (availableAccountTypes.contains(ObterexAccountType.Facebook)) {
      fbVisible = true;
    }

    boolean gpVisible = false;
    if (availableAccountTypes.contains(ObterexAccountType.GooglePlus)) {
      gpVisible = true;
    }

    // The email link hides when the account is already email based or when showEmail is false.
    // getAccountType must not return null here, because equals is called on it.
    if (currentAccountType.equals(ObterexAccountType.Email)
            || !ObterexAccount.getInstance().showEmail) {
      bindEmailClickable.setVisibility(View.GONE);
    } else {
      bindEmailClickable.setVisibility(View.VISIBLE);
    }

    int count = 0;
    if (fbVisible) {
      count++;
    }
    if (gpVisible) {
      count++;
    }

    if (count == 0) {
      // Hide all the buttons
      fbBindLargeBtn.setVisibility(View.GONE);
      gpBindLargeBtn.setVisibility(View.GONE);
      fbBindSmallBtn.setVisibility(View.GONE);
      gpBindSmallBtn.setVisibility(View.GONE);

    } else if (count == 1) {
      // Show only one large button
      fbBindSmallBtn.setVisibility(View.GONE);
      gpBindSmallBtn.setVisibility(View.GONE);

      if (availableAccountTypes.contains(ObterexAccountType.Facebook)) {
        fbBindLargeBtn.setVisibility(View.VISIBLE);
      } else if (availableAccountTypes.contains(ObterexAccountType.GooglePlus)) {
        gpBindLargeBtn.setVisibility(View.VISIBLE);
      }
    } else {
      // Hide all large buttons
      fbBindLargeBtn.setVisibility(View.GONE);
      gpBindLargeBtn.setVisibility(View.GONE);

      // Show small buttons
      if (availableAccountTypes.contains(ObterexAccountType.Facebook)) {
        fbBindSmallBtn.setVisibility(View.VISIBLE);
      }

      if (availableAccountTypes.contains(ObterexAccountType.GooglePlus)) {
        gpBindSmallBtn.setVisibility(View.VISIBLE);
      }
    }
  }
}
