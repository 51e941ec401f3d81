package com.alrora.evityfields.standin.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;

import dk.dravavia.nfctool.device.Flag;
import dk.dravavia.nfctool.group.AccessLevel;
import dk.dravavia.nfctool.nfc.NfcParser;
import dk.dravavia.nfctool.setting.Control;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Type;
import dk.dravavia.nfctool.setting.Unit;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the field device and its NFC tap: the tag's memory of 4-byte blocks, laid out from
 * device.json where NfcReader and NfcParser read it (header at block 0, groups from 11, settings
 * from 155, 21 blocks each, connection string from 1952, WLR UID at 2020). It answers ISO 15693
 * read (0x20) and write (0x21) single block frames from and into that memory, and present
 * password (0xB3) by comparing the four presented bytes with the password at offset 32; nothing
 * else. While busy it answers reads with error code 3.
 */
public class StandInDevice {

    public static final String DATA_FILE = "stubs/nfc/device.json";
    private static final Charset ENCODING = Charset.forName(NfcParser.ENCODING);
    private static final int BLOCK_COUNT = 2048;
    private static final int NFC_V = 5;

    private static StandInDevice inField;

    private final byte[] memory = new byte[BLOCK_COUNT * 4];
    private final byte[] tagId;
    private int busyReads;

    public StandInDevice(String dataFile) throws IOException {
        JsonObject device = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), JsonObject.class);
        NfcParser parser = new NfcParser();
        int id = device.get("id").getAsInt();
        put(0, new byte[]{device.get("version").getAsByte(), (byte) id, (byte) (id >> 8),
                Flag.valueOf(device.get("flag").getAsString()).getValue()});
        putString(4, 16, device.get("name").getAsString());
        putString(20, 12, device.get("serialNumber").getAsString());
        putString(32, 4, device.get("password").getAsString());
        put(36, intBytes(device.getAsJsonArray("groups").size()));
        put(40, intBytes(device.getAsJsonArray("settings").size()));

        int offset = 11 * 4;
        for (JsonElement element : device.getAsJsonArray("groups")) {
            JsonObject group = element.getAsJsonObject();
            put(offset, NfcParser.serializeShort(group.get("start").getAsShort()));
            put(offset + 2, NfcParser.serializeShort(AccessLevel.valueOf(group.get("access").getAsString()).getAccessLevelValue()));
            putString(offset + 4, 32, group.get("name").getAsString());
            offset += 9 * 4;
        }

        offset = 155 * 4;
        for (JsonElement element : device.getAsJsonArray("settings")) {
            JsonObject json = element.getAsJsonObject();
            Type type = json.has("type") ? Type.valueOf(json.get("type").getAsString()) : Type.IPv4;
            String value = json.get("value").getAsString();
            Setting setting = new Setting();
            setting.setHeader(json.get("header").getAsString());
            setting.setGroup(json.get("group").getAsShort());
            setting.setUnit(Unit.DIMENSIONLESS);
            setting.setMetaData((short) (Setting.VISIBILITY_MASK | value.length() << 8
                    | Control.valueOf(json.get("control").getAsString()).getValue() << 4 | type.getValue()));
            setting.setValue(value);
            put(offset, parser.serializeSetting(setting));
            offset += 21 * 4;
        }

        putString(1952 * 4, 256, device.get("iotConnectionString").getAsString());
        putString(2020 * 4, 16, device.get("wlrUid").getAsString());
        tagId = device.get("serialNumber").getAsString().getBytes(ENCODING);
    }

    /**
     * The device that the next tap and every frame reach; null takes it out of the field.
     */
    public static void bringIntoField(StandInDevice device) {
        inField = device;
    }

    static StandInDevice inField() {
        return inField;
    }

    synchronized byte[] answer(byte[] frame) {
        int block = (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
        if (frame[1] == (byte) 0xB3) {
            boolean equal = Arrays.equals(Arrays.copyOfRange(frame, 4, 8), Arrays.copyOfRange(memory, 32, 36));
            return equal ? new byte[]{0x00} : new byte[]{0x01, 0x0F}; // error flag, no specific error
        }
        if (frame[1] != 0x20 && frame[1] != 0x21) {
            return new byte[]{0x01, 0x01}; // error flag, command not supported
        }
        if (block >= BLOCK_COUNT) {
            return new byte[]{0x01, 0x10}; // error flag, block not available
        }
        if (frame[1] == 0x20 && busyReads > 0) {
            busyReads--;
            return new byte[]{0x01, 0x03}; // error flag, code 3, which the app reads again
        }
        if (frame[1] == 0x20) {
            byte[] answer = new byte[5];
            System.arraycopy(memory, block * 4, answer, 1, 4);
            return answer;
        }
        System.arraycopy(frame, 4, memory, block * 4, 4);
        return new byte[]{0x00};
    }

    /**
     * The next reads, as many as given, find the device busy.
     */
    public synchronized void answerBusy(int reads) {
        busyReads = reads;
    }

    public synchronized byte[] bytes(int block, int length) {
        return Arrays.copyOfRange(memory, block * 4, block * 4 + length);
    }

    /**
     * Overwrites the text field at the block, as another device of the same kind would hold it.
     */
    public synchronized void writeText(int block, int maxLength, String text) {
        Arrays.fill(memory, block * 4, block * 4 + maxLength, (byte) 0);
        putString(block * 4, maxLength, text);
    }

    /**
     * The zero-terminated text that starts at the block.
     */
    public synchronized String string(int block, int maxLength) {
        byte[] text = bytes(block, maxLength);
        int length = 0;
        while (length < text.length && text[length] != 0) {
            length++;
        }
        return new String(text, 0, length, ENCODING);
    }

    /**
     * Gives the Robolectric device NFC hardware, so the app gets an NfcAdapter.
     */
    public static void enableNfc(Context context) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /**
     * A tap, as Android delivers it: the tag intent, filled into the pending intent of the activity
     * that enabled foreground dispatch, reaches that activity's onNewIntent.
     */
    public void tap(Context context) throws ReflectiveOperationException {
        bringIntoField(this);
        ShadowNfcAdapter adapter = Shadow.extract(NfcAdapter.getDefaultAdapter(context));
        Activity activity = adapter.getEnabledActivity();
        PendingIntent pendingIntent = adapter.getIntent();
        Intent intent = new Intent(shadowOf(pendingIntent).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag())
                .putExtra(NfcAdapter.EXTRA_ID, tagId);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
    }

    /**
     * The NFC-V tag of this device, as Android hands it to the app.
     */
    public Tag tag() throws ReflectiveOperationException {
        return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, tagId, new int[]{NFC_V}, new Bundle[]{new Bundle()}, 0L);
    }

    private void put(int offset, byte[] bytes) {
        System.arraycopy(bytes, 0, memory, offset, bytes.length);
    }

    private void putString(int offset, int maxLength, String text) {
        byte[] bytes = text.getBytes(ENCODING);
        System.arraycopy(bytes, 0, memory, offset, Math.min(bytes.length, maxLength));
    }

    private static byte[] intBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
