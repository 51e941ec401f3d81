/*
 * Writes 4-byte blocks to an NfcV tag and presents a password to it. Each entry point closes and
 * reconnects nfcV, then sends one write-block command per block through writeWithRetries, which
 * resends while the tag answers error code 3. Multi-block writes stop at the first nonzero status
 * and return it, so 0 means every block was accepted.
 */
package dk.dravavia.nfctool.nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import dk.dravavia.nfctool.setting.Type;
import dk.dravavia.nfctool.util.Converter;
import dk.dravavia.nfctool.util.constant.Command;
import dk.dravavia.nfctool.util.constant.Constants;

import java.io.IOException;

public class NfcWriter {
    private static final String TAG = NfcWriter.class.getSimpleName();

    private static final byte WRITE_FLAGS = 0x0A;
    private static final byte FLAG_PRESENT_PWD=0x02; //For writing password
    private final NfcV nfcV;

    public NfcWriter(NfcV nfcV){
        this.nfcV = nfcV;
    }

    /**
     * Writes IOTHUB_CON_STRING_BLOCK_SIZE consecutive 4-byte slices of data starting at
     * blockIndex, so data must hold four bytes per block. The iotData buffer is reused because
     * processData copies it into each frame.
     */
    byte writeIotHubConStrBlocks(short blockIndex, byte[] data) throws IOException {
        byte status = 0;
        byte[] iotData = new byte[4];

        nfcV.close();
        nfcV.connect();

        //Iterate for each block  -- total 64
        for (int i = 0; i < Constants.IOTHUB_CON_STRING_BLOCK_SIZE; i++) {
            //Created 4 byte block to send
            System.arraycopy(data, i*4, iotData, 0, 4);
            status = writeWithRetries((short)(blockIndex + i), iotData);
            if (status != 0) {
                break;
            }
        }
        return status;
    }

    /**
     * STRING and IPv4 settings cover SETTING_VALUE_STRING_BLOCK_SIZE blocks and other types cover
     * SETTING_VALUE_BLOCK_SIZE, so the setting array must be long enough for that count times 4.
     */
    byte writeSettingBlocks(short blockIndex, byte[] setting, Type type) throws IOException{
        byte status = 0;
        byte[] settingBlock = new byte[4];

        int numBlocks;
        if (type == Type.STRING || type == Type.IPv4)
            numBlocks = Constants.SETTING_VALUE_STRING_BLOCK_SIZE;
        else
            numBlocks = Constants.SETTING_VALUE_BLOCK_SIZE;

        nfcV.close();
        nfcV.connect();

        //Iterate for each block
        for(int i = 0; i < numBlocks; i++){
            //Created 4 byte block to send
            System.arraycopy(setting, i*4, settingBlock, 0, 4);
            status = writeWithRetries((short)(blockIndex + i), settingBlock);
            if (status != 0) {
                break;
            }
        }
        return status;
    }

    byte writeSingleBlock(short blockIndex, byte[] data) throws IOException {
        nfcV.close();
        nfcV.connect();
        return writeWithRetries(blockIndex, data);
    }

    /**
     * The write runs once, plus up to three retries while the status stays 3, so at most four
     * attempts. The last status is returned.
     */
    private byte writeWithRetries(short blockIndex, byte[] data) throws IOException{
        byte status;
        int attempt = 0;
        do {
            status = write(blockIndex, data);
            attempt++;
        } while (status == 3 && attempt <= 3);
        return status;
    }


    /**
     * writes to an NFC tag
     * @param position of a bock
     * @param data 4 bytes of block data
     * @return One byte status code from the NFC tag
     * @throws IOException
     */
    private byte write(short position,byte[] data) throws IOException{
        // The data is not logged: connection-string blocks hold the device's access key.
        Log.i(TAG, String.format("write: block position / data: %1$d / %2$d bytes",position, data.length));
        byte[] message = processData(WRITE_FLAGS, Command.CMD_WRITE_BLOCK, position, data);
        byte[] response = nfcV.transceive(message);
        return processResponse(response);
    }

    /**
     * Builds an 8-byte frame: flags, command, block index low byte then high byte, then the data.
     * Example: block 0x0102 is sent as 02 01. Data longer than 4 bytes makes arraycopy throw.
     */
    private byte[] processData(byte flags, byte command, int blockIndex, byte[] data){
        byte[] retArray = new byte[8];
        retArray[0] = flags;
        retArray[1] = command;
        retArray[2] = (byte)(blockIndex & 0xff);
        retArray[3] = (byte)((blockIndex >> 8) & 0xff);
        System.arraycopy(data, 0, retArray, 4, data.length);
        return retArray;
    }

    /**
     * A first byte of zero means success and returns 0. Otherwise the second byte is the error
     * code, or the first byte when the tag sent only one.
     */
    private static byte processResponse(byte[] input) {
        if(input[0] != 0){
            //Return of only status code
            if(input.length > 1){
                Log.w(TAG, "processWriteResponse with error from NFC: " + Converter.byteToHex(new byte[]{input[1], input[0]}));
                return input[1];
            }else if(input.length == 1){
                Log.w(TAG, "processWriteResponse with error from NFC: " + Converter.byteToHex(new byte[]{input[0]}));
                return input[0];
            }
        }
        return 0;
    }

    /**
     * The frame is the flags, the command, the manufacturer code and password id 0x01, followed by
     * the first four bytes of pwRcvd.
     */
    byte writePresentPassword(short blockIndex1, byte[] pwRcvd) throws IOException {
        Log.i(TAG, "writePresentPassword.");
        byte[] command = new byte[]{FLAG_PRESENT_PWD,Command.CMD_PRESENT_PWD,Command.IC_MFG_CODE,(byte)0x01,
                pwRcvd[0],pwRcvd[1],pwRcvd[2],pwRcvd[3]}; //0x01 Password ID
        nfcV.close();
        nfcV.connect();
        return processResponse(nfcV.transceive(command));
    }
}
