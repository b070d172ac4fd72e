package expo.modules.daglycalendarauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import contract.ResultContract;

import java.io.Serializable;

import provider.ValueProvider;

import request.IntentRequest;

/**
 * Turns an AuthorizationContractInput into an intent-sender launch and returns the raw result
 * unchanged.
 */
final class AuthorizationContract implements ResultContract {

    @NonNull
    private final ValueProvider pendingIntentProvider;

    public AuthorizationContract(@NonNull ValueProvider pendingIntent) {
        pendingIntentProvider = pendingIntent;
    }

    @Override
    public Object createResult(Serializable serializable, int resultCode, Intent intent) {
        // The generic overloads cast the input. A non-null value of another type throws
        // ClassCastException.
        return createResult((AuthorizationContractInput) serializable, resultCode, intent);
    }

    @Override
    public Intent createIntent(Context context, Serializable serializable) {
        return createIntent(context, (AuthorizationContractInput) serializable);
    }

    @NonNull
    public Intent createIntent(
            @NonNull Context context,
            @NonNull AuthorizationContractInput input
    ) {
        // The pending intent is fetched again on every launch. If none is available the launch
        // throws instead of starting.
        final PendingIntent pendingIntent = (PendingIntent) pendingIntentProvider.invoke();

        if (pendingIntent == null)
            throw new IllegalStateException("Google authorization pending intent is unavailable");

        final IntentRequest request = new IntentRequest.Builder(pendingIntent.getIntentSender()).build();

        // These action and extra names are the ones androidx's StartIntentSenderForResult contract
        // uses, so the launcher starts the intent sender.
        return new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request);
    }

    /**
     * The input is ignored; result code and Intent pass through without any check.
     */
    public final AuthorizationContractResult createResult(AuthorizationContractInput authorizationContractInput, int resultCode, Intent intent) {
        return new AuthorizationContractResult(resultCode, intent);
    }
}
