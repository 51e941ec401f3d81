package dk.dravavia.nfctool.nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import dk.dravavia.nfctool.util.Converter;
import dk.dravavia.nfctool.util.constant.Command;
import dk.dravavia.nfctool.util.constant.Constants;

import java.io.IOException;

/**
 * Reads 4-byte blocks from an ISO 15693 tag and lays them out at the offsets NfcParser expects.
 */
class NfcReader {
	private static final String TAG = NfcReader.class.getSimpleName();

	private final NfcV nfcV;
	private static final byte READ_FLAGS = 0x0A;

	NfcReader(NfcV nfcV) {
		this.nfcV = nfcV;
	}

	byte[] readDevice(NfcHandler.APP_READER device) throws IOException {
		// Blocks 0..10 fill bytes 0..43. Bytes from 380 onward are never written and stay zero.
		byte[] data = new byte[620];

        nfcV.close();
        nfcV.connect();

		for (int i = 0; i < Constants.DEVICE_BLOCK_SIZE; i++) {
			short block = (short)(Constants.DEVICE_BLOCK_START + i);
			byte[] readBlock = readWithRetries(block);
			System.arraycopy(readBlock, 0, data, i*4, readBlock.length);
        }
		// Only EF reads the extra fields; for other readers they stay zero and parse as empty
		// strings.
		if (device.equals(NfcHandler.APP_READER.EF)) {
			for (int i = 0; i < Constants.DEVICE_WLR_UID_BLOCK_SIZE; i++) {
				// Tag blocks 2020..2023 fill bytes 44..59, and blocks 1952..2015 fill bytes
				// 60..315.
				short block = (short)(Constants.DEVICE_WLR_UID_BLOCK_START + i);
				byte[] readBlock = readWithRetries(block);
				System.arraycopy(readBlock, 0, data, 44+ i*4, readBlock.length);
			}

            for (int i = 0; i < Constants.IOTHUB_CON_STRING_BLOCK_SIZE; i++) {
				short block = (short)(Constants.IOTHUB_CON_STRING_START + i);
				byte[] readBlock = readWithRetries(block);
				System.arraycopy(readBlock, 0, data, 60+ i*4, readBlock.length);
			}

			//WLR Network IP Read
			for (int i = 0; i < Constants.WLR_NW_BLOCK_SIZE; i++) {
				short block = (short)(Constants.WLR_NW_IP_BLOCK_START + i);
				byte[] readBlock = readWithRetries(block);
				System.arraycopy(readBlock, 0, data, 316+ i*4, readBlock.length);
			}

			//WLR Network Mask Read
			for (int i = 0; i < Constants.WLR_NW_BLOCK_SIZE; i++) {
				short block = (short)(Constants.WLR_NW_MASK_BLOCK_START + i);
				byte[] readBlock = readWithRetries(block);
				System.arraycopy(readBlock, 0, data, 332+ i*4, readBlock.length);
			}

			//WLR Network Gateway Read
			for (int i = 0; i < Constants.WLR_NW_BLOCK_SIZE; i++) {
				short block = (short)(Constants.WLR_NW_GATEWAY_BLOCK_START + i);
				byte[] readBlock = readWithRetries(block);
				System.arraycopy(readBlock, 0, data, 348+ i*4, readBlock.length);
			}

			//WLR Network DNS Read
			for (int i = 0; i < Constants.WLR_NW_BLOCK_SIZE; i++) {
				short block = (short)(Constants.WLR_NW_DNS_BLOCK_START + i);
				byte[] readBlock = readWithRetries(block);
				System.arraycopy(readBlock, 0, data, 364+ i*4, readBlock.length);
			}
		}
	    return data;
    }

	byte[] readGroups(int noOfGroups) throws IOException {
		// Keeps the last block, 11 + 9 * n - 1, within a short. The maximum n of 3639 reaches
		// block 32761.
		if (noOfGroups < 0 || noOfGroups > (Short.MAX_VALUE - Constants.GROUP_BLOCK_START) / Constants.GROUP_BLOCK_SIZE) {
			throw new IOException("Invalid number of groups: " + noOfGroups);
		}
		byte[] data = new byte[noOfGroups * Constants.GROUP_BLOCK_SIZE_IN_BYTES];
		short noOfBlocks = (short) (Constants.GROUP_BLOCK_SIZE * noOfGroups);

        nfcV.close();
        nfcV.connect();

        // Groups start at block 11, right after the header blocks.
        for (int i = 0, block = Constants.GROUP_BLOCK_START; i < noOfBlocks; i++, block++) {
			byte[] readBlock = readWithRetries((short)block);
			System.arraycopy(readBlock, 0, data, i*4, readBlock.length);
		}
	    return data;
    }

	/**
	 *
	 * @param block index of block to read
	 * @return data read at block
	 * @throws IOException also when the tag still answers with an error after the retries
	 */
	private byte[] readWithRetries(short block) throws IOException {
		byte[] readBlock;
		int attempts = 0;
		do{
			attempts++;
			// The error callback fires only from the third attempt on.
			readBlock = read(block, attempts >= 3);
			// Like a write, a read is retried while the tag answers error code 3, which follows the
			// flags byte, or stands alone when no code follows.
		}while(readBlock.length < 4 && readBlock[readBlock.length - 1] == 3 && attempts <= 3);
		if (readBlock.length < 4) {
			throw new IOException("Reading block " + block + " failed: " + Converter.byteToHex(readBlock));
		}
		return readBlock;
	}

	byte[] readSettings(int noOfSettings) throws IOException {
		// Keeps the last block, 155 + 21 * n - 1, within a short. The maximum n of 1552 reaches
		// block 32746.
		if (noOfSettings < 0 || noOfSettings > (Short.MAX_VALUE - Constants.SETTING_BLOCK_START) / Constants.SETTING_BLOCK_SIZE) {
			throw new IOException("Invalid number of settings: " + noOfSettings);
		}
		byte[] data = new byte[noOfSettings * Constants.SETTING_BLOCK_SIZE_IN_BYTES];
		short noOfBlocks = (short) (Constants.SETTING_BLOCK_SIZE * noOfSettings);

        nfcV.close();
        nfcV.connect();

        for (int i = 0, block = Constants.SETTING_BLOCK_START; i < noOfBlocks; i++, block++) {
            byte[] readBlock = readWithRetries((short)block);
            System.arraycopy(readBlock, 0, data, i*4, readBlock.length);
        }
		Log.d(TAG, "CSI R1 readSettings() -                         Count: " + noOfSettings);
		return data;
	}

    void setResponseCallback(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    private ResponseCallback responseCallback;

    /**
	 * Read a block at the given position
	 * @param position index of the block to be read
     * @param callback callback for failed requests to the NFC tag
	 * @return block data, or the error response from the tag
	 * @throws IOException
	 */
	private byte[] read(short position, boolean callback) throws IOException {
		Log.i(TAG, String.format("read: block position : %1$d / 0x%2$s",position, String.format("%02x",position)));
		// 0x20 is the ISO 15693 Read Single Block command, and the block number is sent as two
		// bytes.
		byte[] message = processData(READ_FLAGS, Command.CMD_READ_BLOCK, position);
		byte[] response = nfcV.transceive(message);
		// The data is not logged: connection-string blocks hold the device's access key.
		Log.i(TAG, "read: " + response.length + " bytes");
		return processResponse(response, callback);
	}

    /**
     * Checks the response code and returns actual data, or the whole error response
     * @param responseCode raw response from the tag
     * @return actual data, or the error response unchanged
     */
	private byte[] processResponse(byte[] responseCode, boolean errorCallback) {
		// An empty response makes this allocation throw.
		byte[] retByte = new byte[responseCode.length - 1];
		// A leading 0 means success and the block data follows. Any other value returns the whole
		// response unchanged.
		if(responseCode[0] == 0){
			System.arraycopy(responseCode, 1, retByte, 0, responseCode.length -1);
		}else{
			if(responseCode.length > 1){
				Log.i(TAG, "processReadResponse with error from NFC: " + Converter.byteToHex(new byte[]{responseCode[0], responseCode[1]}));
			}else if(responseCode.length == 1){
				Log.i(TAG, "processReadResponse with error from NFC: " + Converter.byteToHex(new byte[]{responseCode[0]}));
			}
            // Passes the error code byte when there is one, otherwise the status byte.
            if(responseCallback != null && errorCallback) {
                if (responseCode.length > 1) {
                    responseCallback.response(responseCode[1]);
                } else if (responseCode.length == 1) {
                    responseCallback.response(responseCode[0]);
                }
            }
            return responseCode;
		}
		return retByte;
	}

	private static byte[] processData(byte flags, byte command, short blockIndex){
		byte[] data = new byte[4];
		data[0] = flags;
		data[1] = command;
		data[2] = (byte)(blockIndex & 0xff);
		// Block index is low byte first.
		data[3] = (byte)((blockIndex >> 8) & 0xff);
		return data;
	}
}
