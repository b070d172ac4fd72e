package expo.modules.daglycalendarauth;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Has a single constant, AUTHORIZE.
 */
enum AuthorizationAction {

    AUTHORIZE;

    private static final EnumEntries<AuthorizationAction> ENTRIES = EnumEntriesKt.enumEntries(values());
}
