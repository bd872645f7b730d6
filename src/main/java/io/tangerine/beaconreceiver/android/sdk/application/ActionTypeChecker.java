/*
 * Reports whether an int equals the id of any ActionType constant; the loop checks every constant
 * without stopping early.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public class ActionTypeChecker {
    public static boolean isId(int actionType) {
        boolean result = false;

        for(ActionType actionTypeDef : ActionType.values())
        {
            if( actionTypeDef.getId() == actionType )
                result = true;
        }

        return result;
    }
}
