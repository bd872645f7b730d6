/*
 * Checks the two packet parsers on advertisements built by BeaconDevice: an iBeacon's fields come
 * back decoded, a record from another company or format gives null, and an AD length byte that
 * does not match the record makes parse throw IllegalArgumentException.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.UUID;

import org.junit.Test;

import stubs.BeaconDevice;

/** The AD structure rules that both packet parsers rest on. */
public class PacketParserTest {
    private static final UUID UUID_A = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

    @Test
    public void anIBeaconAdvertisementGivesItsFields() {
        IBeaconPacket packet = IBeaconPacket.parse(BeaconDevice.iBeacon(UUID_A, 513, 65535, -59));
        assertEquals(UUID_A, packet.getProximityUuid());
        assertEquals(513, packet.getMajor());
        // 65535 is written into the record as the short -1, so this expects the minor to be read
        // unsigned.
        assertEquals(65535, packet.getMinor());
        assertEquals(-59, packet.getPower());
    }

    @Test
    public void anotherCompanyOrFormatIsNotThePacket() {
        byte[] iBeacon = BeaconDevice.iBeacon(UUID_A, 1, 1, -59);
        assertNull(BeaconReceiverPacket.parse(iBeacon));
        byte[] otherFormat = iBeacon.clone();
        // Index 8 is the second format byte, so the format becomes 0x0216 instead of 0x0215.
        otherFormat[8] = 0x16;
        assertNull(IBeaconPacket.parse(otherFormat));
    }

    @Test
    public void aMalformedLengthIsRefused() {
        byte[] shortLength = BeaconDevice.iBeacon(UUID_A, 1, 1, -59);
        // Index 3 is the manufacturer AD length, 26 in the built record.
        shortLength[3] = 25;
        assertThrows(IllegalArgumentException.class, () -> IBeaconPacket.parse(shortLength));
        byte[] tooLong = BeaconDevice.beaconReceiverStatus(1, 2, "xn76urx6", 4, 3, false, 2);
        // 40 claims more bytes than the 31-byte record holds after index 3.
        tooLong[3] = 40;
        assertThrows(IllegalArgumentException.class, () -> BeaconReceiverPacket.parse(tooLong));
    }
}
