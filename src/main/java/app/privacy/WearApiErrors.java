/*
 * Turns Wearable and Play services failures into Expo promise rejections. findUnavailableCode
 * walks an error's cause chain for an ApiException with status 16 or 17. When one is found,
 * rejectFailure logs at info level and rejects with the shared unavailability code instead of the
 * caller's failure code. rejectIfPlayServicesMissing rejects with the same code before any call is
 * attempted.
 */
package app.privacy;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;

import expo.modules.kotlin.Promise;

import kotlin.collections.SetsKt;

public final class WearApiErrors {
  public static final WearApiErrors INSTANCE = new WearApiErrors();
  private static final Set<Integer> UNAVAILABLE_CODES = SetsKt.setOf(16, 17);

  private WearApiErrors() {}

  public boolean isUnavailable(Throwable error) {
    return findUnavailableCode(error) != null;
  }

  public void rejectFailure(
      Promise promise,
      Throwable error,
      String tag,
      String failureCode,
      String failureMessage
  ) {
    final Integer status = findUnavailableCode(error);
    if (status != null) {
      Log.i(tag, "WEAR_DATA_LAYER_UNAVAILABLE status=" + status + " for=" + failureCode);
      promise.reject(
          "E_WEAR_CAPABILITY_UNAVAILABLE",
          "Wear Data Layer is unavailable on this device",
          null
      );
      return;
    }
    // Other errors keep the caller's code and message and pass the error along as the cause.
    Log.e(tag, failureCode, error);
    promise.reject(failureCode, failureMessage, error);
  }

  public boolean rejectIfPlayServicesMissing(Context context, Promise promise) {
    // Any result other than SUCCESS rejects the promise and returns true.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) return false;
    promise.reject(
        "E_WEAR_CAPABILITY_UNAVAILABLE",
        "Google Play services are unavailable for Wear OS",
        null
    );
    return true;
  }

  /**
   * Returns the first matching status along the chain, or null; an ApiException with another
   * status does not stop the search, which continues into its cause.
   */
  public Integer findUnavailableCode(Throwable error) {
    Throwable current = error;
    while (current != null) {
      if (current instanceof ApiException apiException && UNAVAILABLE_CODES.contains(apiException.getStatusCode())) {
        return apiException.getStatusCode();
      }
      current = current.getCause();
    }
    return null;
  }
}
