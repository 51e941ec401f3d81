/*
 * Tests NfcHandler and NfcReader against a StandInDevice placed in the field. All handler
 * callbacks push onto one blocking queue: the parsed Device, a "type result" string for each
 * write, or "exception code". next() waits up to 10 seconds for one entry, so each reporting call
 * is followed by one next(). Device memory is read back through the device to check what was
 * written.
 */
package dk.dravavia.nfctool.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.nfc.tech.NfcV;

import com.alrora.evityfields.standin.nfc.StandInDevice;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.group.AccessLevel;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.util.Converter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NfcHandlerTest {

    /**
     * A capacity of 10 is more than any test queues before taking entries off.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
    private StandInDevice device;
    private NfcHandler handler;

    @Before
    public void tagInField() throws Exception {
        device = new StandInDevice(StandInDevice.DATA_FILE);
        // The device is put in the field before its tag is handed to process.
        StandInDevice.bringIntoField(device);
        handler = new NfcHandler();
        handler.process(device.tag());
        handler.setOnDeviceParseCompleted(results::add);
        handler.setOnDataWrittenEF((data, type, result) -> results.add(type + " " + result));
        handler.setOnWritingException(code -> results.add("exception " + code));
    }

    private Object next() throws InterruptedException {
        // poll returns null on timeout. That becomes a clear failure here, not a later class cast
        // error.
        Object result = results.poll(10, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("No callback");
        }
        return result;
    }

    @Test
    public void readDeviceDataDeliversTheDeviceWithItsGroupsAndTheirSettings() throws Exception {
        handler.readDeviceData(NfcHandler.APP_READER.EF);
        Device read = (Device) next();
        assertEquals("WLR2-000123", read.getSerialNumber());
        assertEquals("00A1B2C3D4E5F607", read.getWlrUID());
        assertEquals(4660, read.getId());
        assertEquals("192.168.10.20", read.getWlrNwIP());
        assertEquals(2, read.getGroups().size());
        assertEquals("Network", read.getGroups().get(0).getName());
        // The second group is RESTRICTED and has no settings in this data.
        assertEquals(AccessLevel.RESTRICTED, read.getGroups().get(1).getAccessLevel());
        List<Setting> network = read.getGroups().get(0).getSettings();
        assertEquals(4, network.size());
        assertEquals("DNS Server", network.get(3).getHeader());
        assertEquals("dns.care.example", network.get(3).getValue());
        assertEquals(0, read.getGroups().get(1).getSettings().size());
    }

    @Test
    public void writeCallsReportThroughTheirCallbacks() throws Exception {
        List<Setting> settings = handler.readSettings(NfcHandler.APP_READER.EF);
        Setting dns = settings.get(3);
        // The DNS value is changed and written back, so the new text must appear at 223 in device
        // memory.
        dns.setValue("10.0.0.53");
        handler.writeSettingEF(dns);
        assertEquals("IP_MSG 0", next());
        assertEquals("10.0.0.53", device.string(223, 64));
        // Writing the first setting unchanged reports under another type, IP_SILENT, also with
        // result 0.
        handler.writeSettingEF(settings.get(0));
        assertEquals("IP_SILENT 0", next());

        // The wrong password must report 15; the 0000 password must report 0.
        handler.presentPassword((short) 1, new byte[]{1, 2, 3, 4});
        assertEquals("PWD 15", next());
        handler.presentPassword((short) 1, "0000".getBytes(NfcParser.ENCODING));
        assertEquals("PWD 0", next());

        // After both calls, the first queued report must be IOT_CON 0, and the four bytes at 1949
        // must read 1, 0, 0, 0.
        handler.writeIotHubConStrValid();
        handler.writeIotHubConStr("HostName=h;DeviceId=d;SharedAccessKey=k");
        assertEquals("IOT_CON 0", next());
        assertArrayEquals(new byte[]{1, 0, 0, 0}, device.bytes(1949, 4));
        // Neither the key text nor the hex of a four-character slice of the string may appear in
        // any log line.
        String keyBlock = Converter.byteToHex("ssKe".getBytes(NfcParser.ENCODING));
        assertFalse("access key logged", ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("SharedAccessKey=k") || log.msg.contains(keyBlock)));

        // With the device out of the field, the same write reports exception code 40.
        StandInDevice.bringIntoField(null);
        handler.writeIotHubConStrValid();
        assertEquals("exception 40", next());
    }

    @Test
    public void aBusyTagIsAskedAgainAndAReadItKeepsFailingIsAnError() throws Exception {
        NfcReader reader = new NfcReader(NfcV.get(device.tag()));
        List<Integer> errorCodes = new ArrayList<>();
        reader.setResponseCallback(errorCodes::add);
        // With answerBusy(2) the read still returns the 84 bytes from 155 unchanged, so busy
        // answers are retried.
        device.answerBusy(2);
        assertArrayEquals(device.bytes(155, 84), reader.readSettings(1));

        // With answerBusy(4) the read throws IOException instead of returning the error as data.
        // Across both reads, the callback gets code 3 exactly twice.
        device.answerBusy(4);
        try {
            reader.readSettings(1);
            fail("the error response was read as block data");
        } catch (IOException expected) {
        }
        assertEquals(List.of(3, 3), errorCodes);
    }
}
