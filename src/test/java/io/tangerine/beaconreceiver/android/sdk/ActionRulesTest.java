/*
 * Checks when the SDK takes an action, in which form it reports it and what it stores: each test
 * starts scanning with an action type and settings, feeds iBeacon batches, then reads the
 * recorder's callback lines, the server's call counts or the SQLite helper. The order of steps
 * matters, because batch returns only after the next onDetectBeacon, so each batch is handled
 * before the next one is sent.
 */
package io.tangerine.beaconreceiver.android.sdk;

import static org.junit.Assert.assertEquals;

import io.tangerine.beaconreceiver.android.sdk.application.ActionType;
import io.tangerine.beaconreceiver.android.sdk.db.TGRDatabaseHelper;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverActionList;

import org.junit.Test;

/** When an action fires, in which form, with what detail and image, and what SQLite keeps of it. */
public class ActionRulesTest extends SdkTestCase {
    private static final int ALL = ActionType.All.getId();

    @Test
    public void theActionDetailIsCachedWhileItsHashHolds() throws Exception {
        // A doAction period of 0 lets the same action be taken again on every batch, which the
        // repeat counts below rely on.
        scan(ALL, r -> r.setDoActionPeriod(0));
        batch(1, -60, -60, -60);
        batch(1, -60, -60, -60);
        rec.await("onTakeAction 501", 2);
        // Two takes give two detail calls; this is the count the hash change is measured against.
        assertEquals(2, calls("GetActionDetailsApp"));

        BeaconReceiverActionList list = rec.api.getActionList();
        // Editing the list the service holds and handing it back is how the listed hash is made to
        // differ from the one seen before.
        list.actions[0].actionDetailHash = "changed";
        rec.api.setActionList(list);
        batch(1, -60, -60, -60);
        rec.await("onTakeAction 501", 3);
        // The changed hash must add exactly one detail call for the third take.
        assertEquals(3, calls("GetActionDetailsApp"));
    }

    @Test
    public void anActionIsNotRepeatedWithinDoActionPeriod() throws Exception {
        // With a 30 s period the second batch still reaches onTakeAction, yet only one
        // onEnterAction is delivered.
        scan(ALL, r -> r.setDoActionPeriod(30));
        batch(1, -60, -60, -60);
        batch(1, -60, -60, -60);
        rec.await("onTakeAction 501", 2);
        assertEquals(1, rec.count("onEnterAction"));
    }

    @Test
    public void anActionIsNotTakenAgainWithinItsTriggerCondition() throws Exception {
        scan(ALL, r -> r.setDoActionPeriod(0));
        batch(1, -60, -60, -60);
        batch(1, -60, -60, -60);
        batch(2, -60, -60, -60); // handled once the second one is
        // Action 501 is taken once per minor-1 batch, while minor 2's action 503 gives one take
        // and one key-value event.
        assertEquals(2, rec.count("onTakeAction 501"));
        assertEquals(1, rec.count("onTakeAction 503"));
        assertEquals(1, rec.count("onEnterEvent"));
    }

    @Test
    public void theEventActionTypeGetsOnlyTheKeyValueForm() throws Exception {
        // The Event type is expected to deliver only the key-value form, so no onEnterAction line
        // appears.
        scan(ActionType.Event.getId(), r -> { });
        batch(1, -60, -60, -60);
        String event = rec.await("onEnterEvent");
        // The map's toString prints "key=value", so the detail entries are matched as text.
        assertEquals(true, event.contains("parameter=discount=10") && event.contains("url=https://tangerine.example/coupon"));
        rec.await("onTakeAction 503");
        assertEquals(0, rec.count("onEnterAction"));
    }

    @Test
    public void aStoreEventIsKeptAsFirstEnterThenStay() throws Exception {
        scan(ALL, r -> r.setDoActionPeriod(0));
        batch(1, -60, -60, -60);
        rec.await("onTakeAction 501");
        TGRDatabaseHelper db = new TGRDatabaseHelper(app);
        // After the first take the stored event for site 10 and floor 100 has type 1 and beacon id
        // 65537; the second take turns it into type 2.
        assertEquals(1, db.getStoreEvent(10, 100).getType());
        assertEquals(65537, db.getStoreEvent(10, 100).getBeaconId());
        batch(1, -60, -60, -60);
        rec.await("onTakeAction 501", 2);
        assertEquals(2, db.getStoreEvent(10, 100).getType());
    }

    @Test
    public void anActionWhoseImageFailsArrivesWithoutImage() throws Exception {
        scan(ALL, r -> { });
        batch(2, -60, -60, -60);
        // The expected line ends in "no image": the action's text still arrives when its image
        // does not.
        assertEquals("onEnterAction Cafe menu | Today's special: tangerine tart. | no image | 504", rec.await("onEnterAction"));
    }
}
