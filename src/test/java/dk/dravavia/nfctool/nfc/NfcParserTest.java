package dk.dravavia.nfctool.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.dravavia.nfctool.setting.Control;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Type;
import dk.dravavia.nfctool.setting.Unit;

import org.junit.Test;

import java.util.List;

public class NfcParserTest {

    private final NfcParser parser = new NfcParser();

    private static Setting setting(Type type, int length, Object value, Object min, Object max, Object step) {
        Setting setting = new Setting();
        setting.setHeader("Setting " + type);
        setting.setMetaData((short) (Setting.VISIBILITY_MASK | length << 8 | type.getValue()));
        setting.setGroup((short) 2);
        setting.setUnit(Unit.SEC);
        setting.setValue(value);
        setting.setMin(min);
        setting.setMax(max);
        setting.setStepSize(step);
        return setting;
    }

    @Test
    public void parsedSettingsAreWhatWasSerializedForEachType() throws Exception {
        Setting[] settings = {
                setting(Type.STRING, 5, "Hallå", null, null, null),
                setting(Type.IPv4, 8, "10.0.0.1", null, null, null),
                setting(Type.BOOLEAN, 1, true, null, null, null),
                setting(Type.UBYTE, 1, (byte) -56, (byte) 0, (byte) -1, (byte) 1),
                setting(Type.BYTE, 1, (byte) -5, (byte) -10, (byte) 10, (byte) 1),
                setting(Type.USHORT, 2, (short) -1000, (short) 0, (short) -1, (short) 10),
                setting(Type.SHORT, 2, (short) -300, (short) -500, (short) 500, (short) 5),
                setting(Type.UINT, 4, 70000, 0, -1, 100),
                setting(Type.INT, 4, -70000, -100000, 100000, 1000),
                setting(Type.FLOAT, 4, 2.5f, -1.5f, 99.25f, 0.25f),
        };
        byte[] tag = new byte[settings.length * 84];
        for (int i = 0; i < settings.length; i++) {
            System.arraycopy(parser.serializeSetting(settings[i]), 0, tag, i * 84, 84);
        }
        List<Setting> parsed = parser.parseSettings(tag, settings.length);
        for (int i = 0; i < settings.length; i++) {
            Setting read = parsed.get(i);
            String type = settings[i].getType().toString();
            assertEquals(type, settings[i].getHeader(), read.getHeader());
            assertEquals(type, settings[i].getValue(), read.getValue() instanceof CharSequence ? read.getValue().toString() : read.getValue());
            assertEquals(type, settings[i].getMin(), read.getMin());
            assertEquals(type, settings[i].getMax(), read.getMax());
            assertEquals(type, settings[i].getStepSize(), read.getStepSize());
            assertEquals(type, 2, read.getGroup());
            assertEquals(type, Unit.SEC, read.getUnit());
            assertEquals(type, 155 + i * 21, read.getAddress());
        }
        assertEquals("200", parsed.get(3).interpretedValue());
        assertEquals("64536", parsed.get(5).interpretedValue());
    }

    @Test
    public void metadataBitsAndTheTextLength() throws Exception {
        Setting setting = new Setting();
        setting.setMetaData((short) 0xC862);
        assertTrue(setting.isReadOnly());
        assertTrue(setting.isVisible());
        assertEquals(8, setting.getValueLength());
        assertEquals(Control.IP_FQDN_FIELD, setting.getControl());
        assertEquals(Type.UBYTE, setting.getType());
        setting.setMetaData((short) 0x0F21);
        assertFalse(setting.isReadOnly() || setting.isVisible());

        Setting text = setting(Type.STRING, 4, "abcdefgh", null, null, null);
        assertEquals("abcd", parser.parseSettings(parser.serializeSetting(text), 1).get(0).getValue().toString());
        text.setMetaData((short) (text.getMetaData() & ~Setting.VISIBILITY_MASK));
        assertTrue("invisible settings are left out", parser.parseSettings(parser.serializeSetting(text), 1).isEmpty());
    }

    @Test
    public void tagAndMetadataBlocks() {
        assertArrayEquals(new byte[]{5, 0x54, 0x01, 1}, parser.serializeTag((byte) 5, (short) 0x0154));

        Setting ip = setting(Type.IPv4, 7, "1.1.1.1", null, null, null);
        ip.setMetaData((short) 0x4721);
        byte[] metadata = parser.serializeMetaData(ip, (byte) 12);
        assertArrayEquals(new byte[]{0x21, 0x4C, 2, (byte) Unit.SEC.getValue()}, metadata);
        Setting updated = new Setting();
        updated.setMetaData(NfcParser.parseShort(metadata));
        assertEquals(12, updated.getValueLength());
        assertEquals(Type.IPv4, updated.getType());
    }
}
