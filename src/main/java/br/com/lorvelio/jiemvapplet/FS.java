/*
 * Keeps card records in one flat byte image. Each record is stored as a 3-byte header of SFI,
 * record number and length, followed by its data. An SFIMapArray maps each SFI and record number
 * to the record's offset in that image. Personalisation appends records at writePos through
 * writeAFL, writeDGI and writeRemaining. The read methods look up the offset, take the length from
 * offset+2 and copy the data from offset+3. The image and the map are loaded from app-private
 * storage at construction and written back by saveToInternalStorage.
 */
package br.com.lorvelio.jiemvapplet;

import android.content.Context;

import br.com.lorvelio.jiemvapplet.util.SharedUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FS {
	
	/**
	 * Entry i holds a short[] of record offsets for SFI i+1.
	 */
	SFIMapArray sfiMap;
	// Data lengths of the 1st and 2nd GENERATE AC: the sums of the CDOL1 (8C) and CDOL2 (8D) lengths.
	static final short genACLengths[] = {29,19};
	short writePos = 0x000;
	byte data[];
	DynamicData dynamicData;
	
	public FS(DynamicData dynamicData, Context context){
		
		this.dynamicData = dynamicData;
		
		loadFromInternalStorage(context);
		
		if(sfiMap == null){
			sfiMap = new SFIMapArray(30);
			// Gives SFI 21 three record slots up front, since readAIPAFL reads SFI 21 record 1.
			sfiMap.getSFIArray()[20] = new short[3];
		}
	}
	
	short getRecordLength(short offset){
		// The length byte is read unsigned, so a record holds 0 to 255 data bytes.
		return (short) (data[(short) (offset+2)] & 0xFF);
	}
	
	public void createFS(short size){
		data = new byte[size];
	}
	
	public short getRecordOff(byte sfirec, byte recnr){
		// SFI and record number are 1-based and are not range checked here; sendRecord checks them
		// before calling this.
		return ((short[]) sfiMap.getSFIArray()[sfirec - 1])[recnr - 1];
	}
	
	public short readAIPAFL(byte buffer[], short offset)
    {
		return readRecord((byte)21, (byte)1, buffer, offset);
    }	
	
	public short readLength(byte sfi, byte record)
    {
	    return getRecordLength(getRecordOff(sfi, record));
    }	
	
	public void readRecord(byte sfi, byte record, byte[] dest, short destOff, byte subOff, byte length){
		short offset = getRecordOff(sfi, record);
		
	    // subOff counts from the first data byte, just past the 3-byte header.
	    System.arraycopy(data, (short)(offset + 3 + subOff), dest, destOff,
	                length);
	}
	
	public short sendRecord(APDU apdu, byte sfi, byte record) throws ISOException{
		// Checks the SFI range, that the SFI entry exists and how many record slots it has, so a
		// missing record yields SW_RECORD_NOT_FOUND rather than an array or null error.
		if(sfi >= 1 && record >= 1 && sfi <= sfiMap.getSFIArray().length && sfiMap.getSFIArray()[sfi-1] != null 
				&& ((short[]) sfiMap.getSFIArray()[sfi-1]).length >= record){
			short offset = getRecordOff(sfi, record);
		
			short length = getRecordLength(offset);
		    byte recordData[] = new byte[length];

		    System.arraycopy(data, offset + 3, recordData, 0, length);
		    apdu.setDataOut(recordData);
		    return length;
        } else
           throw new ISOException(ISO7816.SW_RECORD_NOT_FOUND);
	}
	
	public short writeAFL(byte[] buffer, short offset){
		// The byte at offset+10 is taken as the AFL length, with 4-byte entries from offset+11.
		// Each entry's SFI is its first byte shifted right 3, and its third byte sizes that SFI's
		// offset array; for example, 0x08 0x01 0x03 0x00 gives SFI 1 three slots.
		for(int i = 0; i < buffer[(short) (offset + 9 + 1)]; i += 4){
			sfiMap.getSFIArray()[(short)((buffer[(short) (offset + 9 + 2 + i)] >> 3) - 1) ] = 
					new short[buffer[(short) (offset + 9 + 4 + i)]];
		}
		
		// Then stores the record itself, capped at 255 bytes.
		offset = writeDGI(buffer, offset, (short) 0x00FF);
		
		return offset;
	}
	
	public short writeDGI(byte[] buffer, short offset, short maxLen){
		// Total size is the 3 header bytes plus the length byte; for example, length 0x20 gives
		// 35.
		short dgiLen = (short) ((buffer[(short) (offset+2)] + 3) & 0xFF);
		
		// Bytes beyond maxLen are left for writeRemaining to append.
		if(dgiLen > maxLen) dgiLen = maxLen;
		
		((short[]) sfiMap.getSFIArray()[(short) (buffer[offset] -1)])[(short) (buffer[(short) (offset+1)] -1)] = writePos;
		
		System.arraycopy(buffer, offset, data, writePos, dgiLen);
		writePos += dgiLen;
		offset += dgiLen;
		return offset;
	}
	
	public short writeRemaining(byte[] buffer, short offset, short len){
		// Appends without a map entry, so the bytes continue the record written before them.
		System.arraycopy(buffer, offset, data, writePos, len);
		writePos += len;
		offset += len;
		
		return offset;
	}

	public void reset() {
	}
	
	//Apdu api
	
	public short readAIPAFL(APDU apdu)
    {
		return readRecord((byte)21, (byte)1, apdu);
    }
	
	public short readRecord(byte sfi, byte record, byte[] buffer, short offset){
		short recordOff = getRecordOff(sfi, record);
		
		short length = getRecordLength(recordOff);
		// Not bounds checked, unlike sendRecord.
		System.arraycopy(data, (short) (recordOff + 3), buffer, offset, length);
		
		return length;
	}
	
	public short readRecord(byte sfi, byte record, APDU apdu){
		
		short offset = getRecordOff(sfi, record);
		
		short length = getRecordLength(offset);
	    byte recordData[] = new byte[length];

	    System.arraycopy(data, (short) (offset + 3), recordData, 0, length);
	    apdu.setDataOut(recordData);
	    
	    return length;
	}
	
	//Persistence API
	
	public void saveToInternalStorage(Context context){
		try {
			
			byte[] toFile = new byte[2];
			// A 2-byte size prefix lets loadFromInternalStorage size the image before reading it.
			SharedUtils.setShort(toFile, (short) 0, (short) data.length);
			
			// Replaces any previous file.
			FileOutputStream outputStream = context.openFileOutput("lorveLioHCEFS.raw", Context.MODE_PRIVATE);
			outputStream.write(toFile);
			outputStream.write(data, 0, data.length);
			outputStream.close();
			
			// The map goes to its own file; an exception while writing the image skips this step.
			PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_SFI_MAP_FILE_NAME, sfiMap);
			
		} catch (FileNotFoundException e1) {
			// Errors are only printed, and the caller is not told that saving failed.
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void loadFromInternalStorage(Context context){
		byte[] fromFile = new byte[2];

		try (FileInputStream inputStream = context.openFileInput("lorveLioHCEFS.raw")) {
			inputStream.read(fromFile, 0, 2);
			
			// The prefix gives the image size, and createFS allocates data to exactly that size
			// before it is filled.
			short fsSize = SharedUtils.makeShort(fromFile[0], fromFile[1]);
			
			createFS(fsSize);
			
			inputStream.read(data, 0, fsSize);
		
			// Runs only after the image was read; if the image file is missing, sfiMap stays null
			// and the constructor builds a fresh map, while data stays null until createFS.
			sfiMap = (SFIMapArray) PersistentModule.unserializeAndBringToLife(context, PersistentModule.FS_SFI_MAP_FILE_NAME);
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
