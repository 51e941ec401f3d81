/*
 * Decodes little-endian byte images read from an NFC tag into Device, Group and Setting models,
 * and encodes settings, tag headers and metadata back into bytes. parseDevice reads fields at
 * fixed offsets and yields the group and setting counts, which the caller then passes to
 * parseGroups and parseSettings. Those two step through fixed-size blocks by index.
 * serializeSetting writes the same block layout that parseSettings reads. All text goes through
 * the Windows-1252 charset and all numbers are little-endian, so the parse and serialize helpers
 * are exact mirrors of each other.
 */
package dk.dravavia.nfctool.nfc;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.device.Flag;
import dk.dravavia.nfctool.group.AccessLevel;
import dk.dravavia.nfctool.group.Group;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Type;
import dk.dravavia.nfctool.setting.Unit;
import dk.dravavia.nfctool.util.Converter;
import dk.dravavia.nfctool.util.constant.Constants;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class NfcParser implements INfcParser {
	/**
	 * Single-byte charset used for every string decode and encode, so one character is one byte
	 * and a zero byte can end a string.
	 */
	public static final String ENCODING = "Windows-1252";

	/**
	 * Keeps header bytes 1 and 2, which form the device id after the shift by 8. Example: bytes 05
	 * 34 12 01 give the int 0x01123405, so the id is 0x1234, the version is 5 and the flag is 1.
	 */
	private static final int DEVICE_ID_MASK = 0xffff00;
	/**
	 * The low five bits of the second group/unit byte are the unit code, 0 to 31.
	 */
	private static final byte UNITS_MASK = 0x1F;
	/**
	 * The low four bits of the first group/unit byte are the group number. Example: 0x3A gives
	 * group 10.
	 */
	private static final byte GROUPS_MASK = 0x0F;

	/**
	 * Needs at least 380 bytes, because the last field ends at 364 + 16; a shorter array makes
	 * arraycopy throw. Throws IllegalArgumentException when the flag byte has no matching Flag or
	 * when either count is negative.
	 */
	@Override
    public Device parseDevice(byte[] data) throws UnsupportedEncodingException, IllegalArgumentException {
	    Device device = new Device();



		byte[] header = new byte[4];						//Read Device Header
		byte[] name = new byte[16];                         //Read Device Name
		byte[] serialNo = new byte[12];                     //Read Device Serial Number
		byte[] password = new byte[4];                      //Read Device Passwd
		byte[] sizeGroupsData = new byte[4];                //Read Device Group Data Size
		byte[] sizeSettingsData = new byte[4];              //Read Device Setting Data Size
		byte[] wlrUID          = new byte[16];             //Read Device WLR UID
        byte[] iotConStr        = new byte[256];             //Read Device IoT Constring

        byte[] wlrNwIP = new byte[16];       //Read Device WLR Network IP config
        byte[] wlrNwMask = new byte[16];     //Read Device WLR Network Mask config
        byte[] wlrNwGateway = new byte[16];  //Read Device WLR Network Gateway config
        byte[] wlrNwDNS = new byte[16];      //Read Device WLR Network DNS config

		// Layout: header 0-3, name 4-19, serial 20-31, password 32-35, group count 36-39, setting
		// count 40-43, WLR UID 44-59, connection string 60-315, then IP, mask, gateway and DNS at
		// 16 bytes each from 316.
		System.arraycopy(data, 0, header, 0, 4);
		System.arraycopy(data, 4, name, 0, 16);
		System.arraycopy(data, 20, serialNo, 0, 12);
		System.arraycopy(data, 32, password, 0, 4);
		System.arraycopy(data, 36, sizeGroupsData, 0, 4);
		System.arraycopy(data, 40, sizeSettingsData, 0, 4);
        System.arraycopy(data, 44, wlrUID, 0,16);
        System.arraycopy(data, 60, iotConStr, 0,256);

        System.arraycopy(data, 316, wlrNwIP, 0, 16);
		System.arraycopy(data, 332, wlrNwMask, 0, 16);
		System.arraycopy(data, 348, wlrNwGateway, 0, 16);
		System.arraycopy(data, 364, wlrNwDNS, 0, 16);

		// The header is one little-endian int: byte 0 is the version, bytes 1-2 are the id and
		// byte 3 is the flag.
		int headerValue = parseInt(header);
		device.setId((headerValue & DEVICE_ID_MASK) >>> 8);
		device.setVersion((byte) (headerValue & 0xff));
	    //flag
	    byte flag = (byte)(headerValue >>> 24 & 0xff);
	    // The flag byte is used as the ordinal into Flag.values(), so the enum's declaration order
	    // must match the tag encoding.
	    if(flag < Flag.values().length && flag >= 0){
	        device.setFlag(Flag.values()[flag]);
	    }else{
	        throw new IllegalArgumentException("Unable to convert " + flag + " to a Flag");
	    }

        device.setName(parseString(name));
		device.setSerialNumber(parseString(serialNo));
		device.setPassword(parseString(password));
		// A count whose top byte has its high bit set decodes as negative and is rejected before
		// it is stored.
		int noOfGroups = parseInt(sizeGroupsData);
		if (noOfGroups < 0) {
			throw new IllegalArgumentException("Unable to convert " + noOfGroups + " to a number of groups");
		}
		int noOfSettings = parseInt(sizeSettingsData);
		if (noOfSettings < 0) {
			throw new IllegalArgumentException("Unable to convert " + noOfSettings + " to a number of settings");
		}
		device.setNoOfGroups(noOfGroups);
		device.setNoOfSettings(noOfSettings);
        device.setWlrUID(parseString(wlrUID));

        device.setIotConStr(parseString(iotConStr));

		device.setWlrNwIP(parseString(wlrNwIP));
		device.setWlrNwMask(parseString(wlrNwMask));
		device.setWlrNwGateway(parseString(wlrNwGateway));
		device.setWlrNwDNS(parseString(wlrNwDNS));

	    return device;
    }

    /**
     * Group i starts at i * GROUP_BLOCK_SIZE_IN_BYTES. Within it, bytes 0-1 are the start
     * location, 2-3 the access index and 4-35 the name. The data must cover noOfGroups blocks, and
     * a count of zero returns an empty list.
     */
    @Override
    public List<Group> parseGroups(byte[] data, int noOfGroups) throws UnsupportedEncodingException {
	    List<Group> groups = new ArrayList<Group>();
	    for(int i = 0; i < noOfGroups; i ++){
		    byte[] groupStartData = new byte[2];
		    byte[] groupStartAccess = new byte[2];
		    byte[] groupStartName = new byte[32];

		    System.arraycopy(data, i * Constants.GROUP_BLOCK_SIZE_IN_BYTES, groupStartData, 0, 2);
		    System.arraycopy(data, i * Constants.GROUP_BLOCK_SIZE_IN_BYTES + 2, groupStartAccess, 0, 2);
		    System.arraycopy(data, i * Constants.GROUP_BLOCK_SIZE_IN_BYTES + 4, groupStartName, 0, 32);

		    // The access index is an ordinal into AccessLevel.values(); an out-of-range index is
		    // reported as IllegalArgumentException instead of an array error.
		    short accessIndex = parseShort(groupStartAccess);
		    if (accessIndex < 0 || accessIndex >= AccessLevel.values().length) {
			    throw new IllegalArgumentException("Unable to convert " + accessIndex + " to an AccessLevel");
		    }

		    Group group = new Group();
		    group.setStartLocation(parseShort(groupStartData));
		    group.setAccessLevel(AccessLevel.values()[accessIndex]);
		    group.setName(parseString(groupStartName));
		    groups.add(group);
	    }
	    return groups;
    }

    /**
     * Each setting block holds the header at 0-15, meta data at 16-17, the group byte at 18, the
     * unit byte at 19 and a 64-byte value area from 20. Only visible settings are returned, so the
     * list can be shorter than noOfSettings and a list position need not match a block index.
     */
    @Override
    public List<Setting> parseSettings(byte[] data, int noOfSettings) throws UnsupportedEncodingException, DataFormatException {
	    List<Setting> settings = new ArrayList<Setting>();
	    for(int i = 0; i < noOfSettings; i++){
            //16 bytes
            byte[] headerData = new byte[16];

            //2 bytes containing meta data
		    byte[] settingMetaData = new byte[2];

		    //2 bytes containing units and group
		    byte[] settingGroupAndUnits = new byte[2];

		    byte[] value = new byte[64];
		    byte[] min = new byte[16];
		    byte[] max = new byte[16];
		    byte[] stepSize = new byte[16];

		    System.arraycopy(data, i * Constants.SETTING_BLOCK_SIZE_IN_BYTES, headerData, 0, 16);
		    System.arraycopy(data, i * Constants.SETTING_BLOCK_SIZE_IN_BYTES + 16, settingMetaData, 0, 2);
		    System.arraycopy(data, i * Constants.SETTING_BLOCK_SIZE_IN_BYTES + 18, settingGroupAndUnits, 0, 2);
            System.arraycopy(data, i * Constants.SETTING_BLOCK_SIZE_IN_BYTES + 20, value, 0, 64);

            Setting setting = new Setting();

            // The tag address comes from the block index, not the list position. Example: i = 2
            // gives SETTING_BLOCK_START + 2 * SETTING_BLOCK_SIZE.
            setting.setAddress((short)(Constants.SETTING_BLOCK_START + i * Constants.SETTING_BLOCK_SIZE));
		    setting.setHeader(parseString(headerData));
		    setting.setMetaData(parseShort(settingMetaData));
		    setting.setGroup(Converter.byteAsShort((byte) (settingGroupAndUnits[0] & GROUPS_MASK)));
		    setting.setUnit(Unit.valueOf((short) (settingGroupAndUnits[1] & UNITS_MASK)));

			// For numeric types the 64-byte area is split into value 20-35, min 36-51, max 52-67
			// and step 68-83. STRING and IPv4 use all 64 bytes as the value, so no bounds are read
			// for them.
			if (setting.getType() != Type.STRING && setting.getType() != Type.IPv4) {
				System.arraycopy(data, i * Constants.SETTING_BLOCK_SIZE_IN_BYTES + 36, min, 0, 16);
				System.arraycopy(data, i * Constants.SETTING_BLOCK_SIZE_IN_BYTES + 52, max, 0, 16);
				System.arraycopy(data, i * Constants.SETTING_BLOCK_SIZE_IN_BYTES + 68, stepSize, 0, 16);
			}


		    // Hidden settings are not decoded further and are not added to the result.
		    if(setting.isVisible()){
		        switch (setting.getType()){
			        case IPv4://IPv4 Address
				        String ipValue = parseIpv4(value);
				        setting.setValue(ipValue);
				        setting.setValue(setting.getValue().toString().subSequence(0, Math.min(setting.getValueLength(), ipValue.length())));
				        break;
			        case STRING:
				        String stringValue = parseString(value);
				        setting.setValue(stringValue);
				        setting.setValue(setting.getValue().toString().subSequence(0, Math.min(setting.getValueLength(), stringValue.length())));
				        break;
			        case BOOLEAN:
				        // Only the first byte counts, and any nonzero value is true.
				        setting.setValue(parseBoolean(value[0]));
				        break;
			        case BYTE:
			        case UBYTE:
				        // Byte types use the first byte of each area as a signed byte, so a UBYTE
				        // stored as 0xC8 reads as -56.
				        setting.setValue(value[0]);
                        setting.setMin(min[0]);
                        setting.setMax(max[0]);
                        setting.setStepSize(stepSize[0]);
				        break;
			        case SHORT:
			        case USHORT:
				        // Unsigned variants share the signed decode, so the stored bits are kept
				        // but large values read as negative.
				        setting.setValue(parseShort(value));
                        setting.setMin(parseShort(min));
                        setting.setMax(parseShort(max));
                        setting.setStepSize(parseShort(stepSize));
				        break;
			        case INT:
			        case UINT:
				        setting.setValue(parseInt(value));
                        setting.setMin(parseInt(min));
                        setting.setMax(parseInt(max));
                        setting.setStepSize(parseInt(stepSize));
				        break;
			        case FLOAT:
				        setting.setValue(parseFloat(value));
                        setting.setMin(parseFloat(min));
                        setting.setMax(parseFloat(max));
                        setting.setStepSize(parseFloat(stepSize));
				        break;
			        default:
				        setting.setValue(null);
	                    setting.setMax(null);
	                    setting.setMin(null);
	                    setting.setStepSize(null);
				        break;
		        }
			    settings.add(setting);
		    }
	    }
	    return settings;
    }

    /**
     * Builds the 84-byte block in the layout parseSettings reads. The value, min, max and step
     * must be boxed in the class matching the type, otherwise the casts throw ClassCastException.
     */
    @Override
    public byte[] serializeSetting(Setting setting) throws UnsupportedEncodingException {
        byte[] serializedSetting = new byte[84];
        byte[] value = new byte[64];
        byte[] min = new byte[16];
        byte[] max = new byte[16];
        byte[] stepSize = new byte[16];

        switch (setting.getType()){
	        case IPv4://IPv4 Address
            case STRING:
                byte[] stringValue = serializeString((String)setting.getValue());
                // The arrays start zeroed, so a string shorter than 64 encoded bytes is
                // zero-terminated for parseString; a longer one makes arraycopy throw.
                System.arraycopy(stringValue, 0, value, 0, stringValue.length);
                break;
            case BOOLEAN:
	            value[0] = serializeBoolean((Boolean)setting.getValue());
                break;
            case BYTE:
            case UBYTE:
		            value[0] = (byte)setting.getValue();
                    min[0] = (byte)setting.getMin();
                    max[0] = (byte)setting.getMax();
                    stepSize[0] = (byte)setting.getStepSize();
                break;
            case SHORT:
            case USHORT:
		            System.arraycopy(serializeShort((Short)setting.getValue()), 0, value, 0, 2);
		            System.arraycopy(serializeShort((Short)setting.getMin()), 0, min, 0, 2);
		            System.arraycopy(serializeShort((Short)setting.getMax()), 0, max, 0, 2);
		            System.arraycopy(serializeShort((Short)setting.getStepSize()), 0, stepSize, 0, 2);
                break;
            case INT:
            case UINT:
                    System.arraycopy(serializeInt((Integer)setting.getValue()), 0, value, 0, 4);
                    System.arraycopy(serializeInt((Integer)setting.getMin()), 0, min, 0, 4);
                    System.arraycopy(serializeInt((Integer)setting.getMax()), 0, max, 0, 4);
                    System.arraycopy(serializeInt((Integer)setting.getStepSize()), 0, stepSize, 0, 4);
                break;
            case FLOAT:
                    System.arraycopy(serializeFloat((Float)setting.getValue()), 0, value, 0, 4);
                    System.arraycopy(serializeFloat((Float)setting.getMin()), 0, min, 0, 4);
                    System.arraycopy(serializeFloat((Float)setting.getMax()), 0, max, 0, 4);
                    System.arraycopy(serializeFloat((Float)setting.getStepSize()), 0, stepSize, 0, 4);
                break;
            default:
                break;
        }

        // The header is written from offset 0, and a header shorter than 16 bytes is followed by
        // zeros.
        byte[] header = serializeString(setting.getHeader());
        System.arraycopy(header, 0, serializedSetting, 0, header.length);
        System.arraycopy(serializeShort(setting.getMetaData()), 0, serializedSetting, 16, 2);
        // Only the first byte of each little-endian short is copied, so group and unit each take
        // one byte, at offsets 18 and 19.
        System.arraycopy(serializeShort((short)(byte)setting.getGroup()), 0, serializedSetting, 18, 1);
        System.arraycopy(serializeShort((short)(byte)setting.getUnit().getValue()), 0, serializedSetting, 19, 1);
		// Numeric types copy only the first 16 bytes of the value, leaving room for min, max and
		// step behind it.
		if (setting.getType() != Type.STRING && setting.getType() != Type.IPv4) {
			System.arraycopy(value, 0, serializedSetting, 20, 16);
			System.arraycopy(min, 0, serializedSetting, 36, 16);
			System.arraycopy(max, 0, serializedSetting, 52, 16);
			System.arraycopy(stepSize, 0, serializedSetting, 68, 16);
		} else {
			System.arraycopy(value, 0, serializedSetting, 20, 64);
		}

        return serializedSetting;
    }

    /**
     * @param flag {@link Flag}
     * @param size size of payload
     * @return byte array[4]
     */
    @Override
    public byte[] serializeTag(byte flag, short size) {
        // The size is split little-endian into bytes 1-2, and byte 3 is always
        // UPDATES_NOT_READ_BY_APP. Example: size 0x0154 gives bytes 54 01.
        byte serializedTag[] = new byte[4];
        serializedTag[0] = flag;
        serializedTag[1] = (byte)(size & 0xff);
        serializedTag[2] = (byte)((size >>> 8) & 0xff);
        serializedTag[3] = Flag.UPDATES_NOT_READ_BY_APP.getValue();
        return serializedTag;
    }

    /**
     * Returns four bytes: the low meta byte, the high meta byte with bits 0x3f00 cleared and mask
     * ORed in, then the group and the unit. The shift binds tighter than the OR, so the mask lands
     * in the shifted byte. Example: meta 0xC512 with mask 0x05 gives 12 C5.
     */
    @Override
    public byte[] serializeMetaData(Setting setting, byte mask){
	    return new byte[]{
			    (byte)setting.getMetaData(),
			    (byte)(mask | (setting.getMetaData() & ~0x3f00) >>> 8),
			    (byte)setting.getGroup(),
			    (byte)setting.getUnit().getValue()
	    };
    }


	/**
     * Create a string given a zero-terminated byte array
     * @param array encoded string data
     * @return the decoded string
     * @throws UnsupportedEncodingException
     */
    private static String parseString(byte[] array) throws UnsupportedEncodingException {
	    // Counts bytes up to the first zero, or the whole array if none is zero. Example: 41 42 00
	    // 43 decodes to "AB".
	    int length = 0;
	    for(byte b: array){
		    if(b != 0){
			    length++;
		    }else{
			    break;
		    }
	    }
	    return new String(array, 0, length, ENCODING);
    }

	/**
	 * Create an IPv4 string given a zero-terminated byte array
	 * @param array encoded address data
	 * @return the decoded address string
	 * @throws UnsupportedEncodingException
	 */
	private static String parseIpv4(byte[] array) throws UnsupportedEncodingException, DataFormatException {
		// Decodes exactly like parseString: the text up to the first zero byte.
		int length = 0;
		for(byte b: array){
			if(b != 0){
				length++;
			}else{
				break;
			}
		}
		return new String(array, 0, length, ENCODING);
	}

    /**
     * Little-endian, with byte 0 low. Example: {0x34, 0x12} gives 0x1234.
     */
    public static short parseShort(byte[] array){
        return(short)((array[1] & 0xFF) << 8 | array[0] & 0xFF);
    }

	/**
	 * Little-endian over four bytes. Example: {0x01, 0x00, 0x00, 0x80} gives 0x80000001, which is
	 * negative.
	 */
	private static int parseInt(byte[] array){
		return (array[3] & 0xFF) << 24
				| (array[2] & 0xFF) << 16
				| (array[1] & 0xFF) << 8
				| array[0] & 0xFF;
	}

    /**
     * Reinterprets the little-endian int bits as an IEEE 754 float without any numeric conversion.
     */
    private static float parseFloat(byte[] array){
        return Float.intBitsToFloat(parseInt(array));
    }


    private static byte[] serializeString(String string) throws UnsupportedEncodingException {
	    return string.getBytes(ENCODING);
    }

    /**
     * Little-endian to mirror parseShort. Example: 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] serializeShort(short value){
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    private static byte[] serializeInt(int value){
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] serializeFloat(float value){
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    /**
     * Any nonzero byte is true, matching how serializeBoolean writes 1.
     */
    private static boolean parseBoolean(byte in) {
		if (in == 0x00){return false;}
        else {return true;}
    }

    private static byte serializeBoolean(boolean in){
	    return (byte)(in ? 1 : 0);
    }



}
