/*
 * Shared base for the session providers: it holds the Activity given at construction and the
 * listener set afterwards, which the subclasses call to report a session start, end or failed
 * start.
 */
package com.gallavo.auth.providers;

import android.app.Activity;

import com.gallavo.auth.SessionProvider;
import com.gallavo.auth.SessionProviderListener;

public abstract class BaseSessionProvider implements SessionProvider {

  /**
   * Null until setSessionProviderListener is called; the Facebook provider calls it without a null
   * check, so set it before login, logout or restore.
   */
  protected SessionProviderListener mListener;
  protected Activity mContext;

  public BaseSessionProvider(Activity context) {
    mContext = context;
  }

  @Override public void setSessionProviderListener(SessionProviderListener listener) {
    mListener = listener;
  }
}
