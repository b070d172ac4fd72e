/*
 * Turns a supplied pending intent into the intent that the intent-sender result launcher expects,
 * and hands back whatever returns as a result code with its data.
 */
package expo.modules.daglycalendarauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;
import androidx.annotation.NonNull;

import expo.modules.kotlin.activityresult.AppContextActivityResultContract;

import kotlin.jvm.functions.Function0;

final class AuthorizationContract implements AppContextActivityResultContract<AuthorizationContractInput, AuthorizationContractResult> {

    @NonNull
    private final Function0<PendingIntent> pendingIntentProvider;

    public AuthorizationContract(@NonNull Function0<PendingIntent> pendingIntent) {
        pendingIntentProvider = pendingIntent;
    }

    @Override
    @NonNull
    public Intent createIntent(
            @NonNull Context context,
            @NonNull AuthorizationContractInput input
    ) {
        // The supplier is asked on every launch, so each launch uses the pending intent current at
        // that moment; a null one stops the launch with IllegalStateException.
        final PendingIntent pendingIntent = pendingIntentProvider.invoke();

        if (pendingIntent == null)
            throw new IllegalStateException("Google authorization pending intent is unavailable");

        final IntentSenderRequest request = new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();

        // The StartIntentSenderForResult action and extra make the result registry start the
        // sender in the request instead of an activity.
        return new Intent(StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST)
                .putExtra(StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST, request);
    }

    @Override
    public final AuthorizationContractResult parseResult(AuthorizationContractInput authorizationContractInput, int resultCode, Intent intent) {
        return new AuthorizationContractResult(resultCode, intent);
    }
}
