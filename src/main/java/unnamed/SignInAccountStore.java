/*
 * A single shared instance that reads the default Google sign-in account from private shared
 * preferences. getDefaultAccount reads the stored default account id, and loadAccount looks up the
 * JSON under a key prefixed with googleSignInAccount and parses it. The result is null for an
 * empty id, a missing entry or unparsable JSON.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInAccountStore
{
  /**
   * Guards creation of the single instance across threads; the separate instance lock below
   * serializes preference reads.
   */
  private static final Lock staticLock = new ReentrantLock();
  private static SignInAccountStore instance;
  private final Lock lock = new ReentrantLock();
  private final SharedPreferences prefs;
  
  private SignInAccountStore(Context context)
  {
    prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
  }
  
  private final GoogleSignInAccount loadAccount(String accountId)
  {
    if (TextUtils.isEmpty(accountId)) {
      return null;
    }
    String json = getString(buildKey("googleSignInAccount", accountId));
    if (json != null) {
      try
      {
        return GoogleSignInAccount.zab(json);
      }
      catch (JSONException e) {
        return null;
      }
    }
    return null;
  }
  
  private static String buildKey(String prefix, String suffix)
  {
    // String.valueOf keeps the capacity calculation from throwing on a null part; for example,
    // prefix googleSignInAccount and suffix 12 give googleSignInAccount:12.
    StringBuilder builder = new StringBuilder(String.valueOf(prefix).length() + 1 + String.valueOf(suffix).length());
    builder.append(prefix).append(":").append(suffix);
    return builder.toString();
  }
  
  public static SignInAccountStore getInstance(Context context)
  {
    Preconditions.checkNotNull(context);
    staticLock.lock();
    try
    {
      if (instance == null) {
        // The application context is stored rather than the caller's, and later calls return this
        // first instance whatever context they pass.
        instance = new SignInAccountStore(context.getApplicationContext());
      }
      return instance;
    }
    finally
    {
      staticLock.unlock();
    }
  }
  
  private final String getString(String key)
  {
    lock.lock();
    try
    {
      return prefs.getString(key, null);
    }
    finally
    {
      lock.unlock();
    }
  }
  
  public GoogleSignInAccount getDefaultAccount()
  {
    return loadAccount(getString("defaultGoogleSignInAccount"));
  }
}
