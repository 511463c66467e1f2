package com.obterex.sdk.account.views;

/**
 * The windows of the account UI. UserCenter stands for a game's user center, which has no window
 * class here; WindowManager only checks whether it is in the stack.
 */
public enum WindowId {
  MainLogin,
  EmailLogin,
  Register,
  BindAccount,
  BindAccountWithEmail,
  SwitchAccount,
  UserCenter
}
