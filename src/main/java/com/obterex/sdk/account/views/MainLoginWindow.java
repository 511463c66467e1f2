/*
 * Builds the first login screen and sets up its content, all in the constructor. Each login button
 * calls ObterexAccount.login with its account type, and the register and email-login links open
 * windows through WindowManager. The guest button follows ObterexAccount's showGuest flag and the
 * email area follows showEmail. The constructor then turns ObterexSdk's social type names into a
 * set of account types. setButtonsVisibility decides from that set which social buttons and which
 * label appear.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainLoginWindow extends BaseWindow {
  /**
   * Inflated from the activity current when the window is made; WindowManager makes the
   * windows anew for each activity.
   */
  private final View view;

  private Button wcLargeLoginBtn;
  private Button expressLoginBtn;
  private Button fbLargeLoginBtn;
  private Button gpLargeLoginBtn;
  private ImageButton fbSmallLoginBtn;
  private ImageButton gpSmallLoginBtn;
  private LinearLayout emailLy;

  public MainLoginWindow() {
    super(inflate("fp__account_main_login"), WindowId.MainLogin);
    view = getView();

    Activity activity = ContextUtils.getCurrentActivity();

    emailLy = (LinearLayout) view.findViewById(ResourceUtils.getId(activity, "email_layout"));
    expressLoginBtn =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_express_login_button"));
    fbLargeLoginBtn =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_fb_large_login_button"));
    gpLargeLoginBtn =
        (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_gp_large_login_button"));
    wcLargeLoginBtn =
            (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_wc_large_login_button"));
    fbSmallLoginBtn =
        (ImageButton)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_fb_small_login_button"));
    gpSmallLoginBtn =
        (ImageButton)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_gp_small_login_button"));
    TextView registerClickable =
        (TextView)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_register_clickable"));
    TextView emailLoginClickable =
        (TextView)
            view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_clickable"));

    // Null transformations show these labels exactly as written in the resources, not changed by
    // the theme.
    expressLoginBtn.setTransformationMethod(null);
    fbLargeLoginBtn.setTransformationMethod(null);
    gpLargeLoginBtn.setTransformationMethod(null);

    wcLargeLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ObterexAccount.getInstance().login(ObterexAccountType.WeChat);
      }
    });

    expressLoginBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().login(ObterexAccountType.Express);
          }
        });

    // The express (guest) button is visible only when showGuest is true.
    if (!ObterexAccount.getInstance().showGuest) {
      expressLoginBtn.setVisibility(View.GONE);
    } else {
      expressLoginBtn.setVisibility(View.VISIBLE);
    }

    fbLargeLoginBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().login(ObterexAccountType.Facebook);
          }
        });
    gpLargeLoginBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().login(ObterexAccountType.GooglePlus);
          }
        });

    fbSmallLoginBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().login(ObterexAccountType.Facebook);
          }
        });
    gpSmallLoginBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ObterexAccount.getInstance().login(ObterexAccountType.GooglePlus);
          }
        });

    // The email area is visible only when showEmail is true.
    if (!ObterexAccount.getInstance().showEmail) {
      emailLy.setVisibility(View.GONE);
    } else {
      emailLy.setVisibility(View.VISIBLE);
    }

    registerClickable.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            WindowManager.getInstance().showWindow(WindowId.Register);
          }
        });

    emailLoginClickable.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            WindowManager.getInstance().showWindow(WindowId.EmailLogin);
          }
        });

    // The dialog is shown and dismissed within this constructor, and the type list is read in
    // between.
    final ProgressDialog pd = new ProgressDialog(activity);
    pd.setMessage("Please wait...");
    pd.show();

    Set<ObterexAccountType> loginAccountTypes = new HashSet<ObterexAccountType>();

    // Names must match exactly, with case: "facebook", "googleplus" or "wechat". Other entries are
    // ignored, and a null or empty list leaves the set empty. For example, ["facebook", "Twitter"]
    // gives {Facebook}.
    List<String> socialTypes = ObterexSdk.getSocialTypeList();
    if (null != socialTypes && socialTypes.size() > 0){
      for(String type : socialTypes) {
        if (type.equals("facebook")) {
          loginAccountTypes.add(ObterexAccountType.Facebook);
        } else if (type.equals("googleplus")) {
          loginAccountTypes.add(ObterexAccountType.GooglePlus);
        } else if (type.equals("wechat")) {
          loginAccountTypes.add(ObterexAccountType.WeChat);
        }
      }
    }

    setButtonsVisibility(loginAccountTypes);

    if (pd != null && pd.isShowing()) {
      pd.dismiss();
    }
  }
  /**
   * Counts Facebook and GooglePlus the same way as the bind screen. A count of 0 hides the label
   * and all four buttons. A count of 1 shows only that provider's large button, without the label.
   * A count of 2 shows the label and both small buttons. WeChat is not counted.
   */
  private void setButtonsVisibility(Set<ObterexAccountType> loginAccountTypes) {
    // Looked up from the window's view on each call rather than kept in a field.
    TextView socialPlayWithText =
            (TextView)
                    view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__account_social_play_with"));

    boolean fbVisible = false;
    if (loginAccountTypes.contains(ObterexAccountType.Facebook)) {
      fbVisible = true;
    }

    boolean gpVisible = false;
    if (loginAccountTypes.contains(ObterexAccountType.GooglePlus)) {
      gpVisible = true;
    }

    // The WeChat button is only ever set visible here, when listed. For example, ["wechat",
    // "facebook"] shows the WeChat button, gives count 1 and shows the large Facebook button.
    if (loginAccountTypes.contains(ObterexAccountType.WeChat)) {
      wcLargeLoginBtn.setVisibility(View.VISIBLE);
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
      socialPlayWithText.setVisibility(View.GONE);
      fbLargeLoginBtn.setVisibility(View.GONE);
      gpLargeLoginBtn.setVisibility(View.GONE);
      fbSmallLoginBtn.setVisibility(View.GONE);
      gpSmallLoginBtn.setVisibility(View.GONE);

    } else if (count == 1) {
      // Show only one large button
      socialPlayWithText.setVisibility(View.GONE);
      fbSmallLoginBtn.setVisibility(View.GONE);
      gpSmallLoginBtn.setVisibility(View.GONE);

      // Exactly one of the two flags is true when count is 1, so this picks that provider's large
      // button.
      if (fbVisible) {
        fbLargeLoginBtn.setVisibility(View.VISIBLE);
      } else if (gpVisible) {
        gpLargeLoginBtn.setVisibility(View.VISIBLE);
      }
    } else {
      socialPlayWithText.setVisibility(View.VISIBLE);
      // Hide all large buttons
      fbLargeLoginBtn.setVisibility(View.GONE);
      gpLargeLoginBtn.setVisibility(View.GONE);

      // Show small buttons
      if (fbVisible) {
        fbSmallLoginBtn.setVisibility(View.VISIBLE);
      }
      if (gpVisible) {
        gpSmallLoginBtn.setVisibility(View.VISIBLE);
      }
    }
  }
}
