package com.lanmetia.nq.client;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.NqException;

import java.util.Arrays;

/**
 * Recreate Lease State context
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
class RqLs extends ContextDescriptor {
    /**
     * A response at least this long carries the V2 fields, including the parent lease key and
     * epoch.
     */
    static final int RESPONSE_V2_SIZE = 52; //size of response V2 
    /**
     * Stays -1 unless a V2-length response for this file's lease was parsed.
     */
    int parsedEpoch = -1;
    
    public RqLs() {
		id		= 4;
		size	= 32;
		name	= "RqLs";
	}

	@Override
	public int pack(BufferWriter writer, File file) throws NqException {
		// Offsets written into the context are relative to this start position.
		int origin = writer.getOffset();
		
		//normal operation
		writer.writeInt4(0);
		writer.writeInt2((short)0x10);
		writer.writeInt2((short)name.length());
		writer.writeInt2(0);
		
		//placeholder for later
		int dataOffsetPosition = writer.getOffset();
		// Data offset placeholder, back-patched once the name and alignment padding are written.
		writer.writeInt2(0);
		writer.writeInt4(size);
		
		//align in 8;
		writer.writeBytes(name.getBytes(), name.length());
		// Pad the name so the data starts on an 8-byte boundary.
		writer.align(4, 8);
		
		//write the data
		short dataOffset = (short) (writer.getOffset() - origin);
		
		//key must be populated with client generated key
		writer.writeBytes(file.lease.key, 16);
		// The last four writes lay out 16 + 4 + 4 + 8 = 32 bytes, matching size for V1; V2 appends
		// more.
		writer.writeInt4(file.leaseState);
		writer.writeInt4(0);
		writer.writeLong(0);
		this.packV2Tail(writer);		
		
		//set the offset value
		int position = writer.getOffset();
		// Back-patch the data offset, then restore the position so later contexts continue after
		// this one.
		writer.setOffset(dataOffsetPosition);
		writer.writeInt2(dataOffset);		
		writer.setOffset(position);
		
		return position - origin;
	}

	void packV2Tail(BufferWriter writer) throws NqException {
		//nothing but be aware if V2 package
	}	
	
	@Override
	boolean process(BufferReader reader, File file) throws NqException {
		int dataLength = this.findEntry(reader);
		// A negative result means this context was not found in the response.
		if(dataLength < 0)
			return false;
		
		//read the key
		byte []key = new byte[16];
		reader.readBytes(key, key.length);
		
		//if the same lease
		if(null != file.lease && Arrays.equals(key, file.lease.key)) {
			file.leaseState = reader.readInt4();
			reader.readInt4();      //lease flags
			reader.skip(8);			//lease duration	
			
			//in V2 we use epoch for compound chaining so if it is V2 structure we read it
			if(dataLength >= RESPONSE_V2_SIZE) {
				//skip parent lease key
				reader.skip(16);
				// Mask so the unsigned 16-bit epoch does not become negative.
				parsedEpoch = reader.readInt2() & 0xFFFF;				
			}
		
			return true;
		}
		
		return false;
	}

	@Override
	public int getLength() {
		return size;
	}

}
