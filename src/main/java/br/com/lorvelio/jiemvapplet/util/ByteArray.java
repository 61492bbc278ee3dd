package br.com.lorvelio.jiemvapplet.util;

import java.nio.ByteBuffer;

/**
 * Growable byte buffer. Bytes 0 to size-1 are content and the rest of buffer is spare capacity;
 * size never exceeds buffer.length.
 */
public class ByteArray {
	byte[] buffer = null;
	int size = 0;
	
	public ByteArray() {
		this(16);
	}
	public ByteArray(int initialCapacity) {
		this.buffer = new byte[initialCapacity];
	}
	/**
	 * hasLength is not read. size equals the capacity, so the buffer starts as that many zero
	 * bytes.
	 */
	public ByteArray(int initialCapacity, boolean hasLength) {
		this.buffer = new byte[initialCapacity];
		size = initialCapacity;
	}
	/**
	 * Wraps the given array without copying, so writes through either reference are seen by both.
	 */
	public ByteArray(byte[] buffer_) {
		this.buffer = buffer_;
		size = buffer_.length;
	}

	/**
	 * find pattern
	 * @param target
	 * @param len
	 * @param pattern
	 * @param start
	 * @return position of the pattern, or -1 if not found
	 */
	static public int find(byte[] target, int len, byte[] pattern, int start) {
		// Only the first len bytes are searched, and start must not be negative. An empty pattern
		// matches at start. Target 01 02 03 02 03 with pattern 02 03 and start 2 gives 3.
		int cursor = start;
		
		while((pattern.length + cursor) <= len) {
			int p = 0;
			int t = cursor;
			
			while(p < pattern.length && target[t] == pattern[p]) {
				p++;
				t++;
			}

			if (p == pattern.length) {
				return cursor;
			}
			
			// no match here, try the next position
			cursor++;
		}

		return -1;
	}
	// end find()

	/**
	 * resize
	 * @param minCapacity
	 */
	void ensureCapacity(int minCapacity) {
		int oldCapacity = buffer.length;;
		if (minCapacity > oldCapacity) {
			// Doubling plus 2 lets a zero-capacity buffer grow too: 16 becomes 34, or minCapacity
			// if that is larger. Only the first size bytes are carried over.
			int newCapacity = (oldCapacity << 1) + 2;
			if (minCapacity > newCapacity)
				newCapacity = minCapacity;
			byte[] buffer_new = new byte[newCapacity];
			System.arraycopy(buffer, 0, buffer_new, 0, size);
			buffer = buffer_new;
		} 
	}
	// end ensureCapacity

	/**
	 * append a single byte to the end of buffer
	 * @param input
	 * @return
	 */
	public ByteArray append(byte input) {
		return this.insert(size, input);
	}
	// end append

	/**
	 * get the total size ; not necessary the same as the result of length()
	 * @return
	 */
	public int capacity() {
		return buffer.length;
	}
	// end Capacity

	/**
	 * clear bytes, then copy data over (when necessary)
	 * @param start
	 * @param leng
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public ByteArray clear(int start, int leng) throws IndexOutOfBoundsException {
		if (start < 0 || leng < 0 || start + leng > size)
			throw new IndexOutOfBoundsException();
		
		int numtomove = size - (start + leng);
		// Shifts the tail left over the removed range and leaves capacity unchanged. With size 10,
		// clear(2, 3) moves 5 bytes from index 5 to 2 and leaves size 7.
		System.arraycopy(buffer, (start + leng), buffer, start, numtomove);
		size -= leng;
		return this;
	}
	// end clear
	
	/**
	 * copy a bytes from input
	 * @param start: starting position on the buffer
	 * @param input: a given byte[] array to over-write
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public ByteArray copy(int start, byte[] input) {
		// Overwrites existing content only and never grows the buffer.
		if (start < 0 || start + input.length > size) {
			throw new IndexOutOfBoundsException();
		}
		System.arraycopy(input, 0, buffer, start, input.length);
		return this;
	}
	// end copy
	
	/**
	 * get Bit info given BYTE and BIT position
	 * @param bytepos
	 *            : byte position
	 * @param bitpos
	 *            : absolute bit position, starting from 0 (MSB of the first byte)
	 * @return TRUE if current bit is 1 ;otherwise FALSE
	 * @throws IndexOutOfBoundsException
	 */
	public boolean getBitAt(int bytepos, int bitpos)
			throws IndexOutOfBoundsException {
		// bitpos is absolute and must fall within byte bytepos. For bitpos 10 this is byte 1, mask
		// 1 << 5 = 0x20. The byte cast sign-extends the mask for bit 7, which still matches the
		// sign-extended byte.
		int mask = (byte) (1 << (7 - (bitpos - bytepos * 8)));
		if ((mask & getByteAt(bytepos)) != 0)
			return true;
		return false;
	}

	/**
	 * get Bit info given a position
	 * 
	 * @param bitpos
	 *            starting from 0 (MSB of the first byte)
	 * @return TRUE if current bit is 1; otherwise FALSE
	 * @throws IndexOutOfBoundsException
	 */
	public boolean getBitAt(int bitpos) throws IndexOutOfBoundsException {
		return getBitAt(bitpos / 8, bitpos);
	}

	/**
	 * get Byte info given position
	 * 
	 * @param at
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public byte getByteAt(int at) throws IndexOutOfBoundsException {
		// Checked against length(), not capacity.
		if (at < 0 || at >= size)
			throw new IndexOutOfBoundsException();
		return buffer[at];
	}
	// end getByteAt
	
	/**
	 * get Bytes given (starting) position
	 * @param pos	starting position ( zero-based)
	 * @param leng
	 * @return
	 */
	public byte[] getBytes(int pos, int leng) {
		byte[] bytes = new byte[leng];
		System.arraycopy(buffer, pos, bytes, 0, leng);
		return bytes;
	}

	/**
	 * get Bytes and return is a java style byte[]
	 * @return
	 */
	public byte[] getBytes() {
		byte[] b = new byte[size]; 
		System.arraycopy(buffer, 0, b, 0, size);
		return b;
	}
	
	/**
	 * to find position of a pattern starting at the given position
	 * 
	 * @param pattern
	 * @param start
	 * @return -1 means a given pattern is not found starting at given position<p>
	 * 	>=0 means the starting position (location) at the given pattern
	 */
	public int find(byte[] pattern, int start) {
		return find(buffer, size, pattern, start);
	}

	/**
	 * to find a slice of Bytes with a given pattern in the input
	 * starting at the specified position
	 * 
	 * @param input
	 * @param pattern
	 * @param start
	 * @return -1 means a given pattern is not found starting at given position<p>
	 * 	>=0 means the starting position (location) at the given pattern
	 */
	public static int find(byte[] input, byte[] pattern, int start) {
		return find(input, input.length, pattern, start);
	}

	
	/**
	 * insert a single byte to the target buffer at given position
	 * 
	 * @throws IndexOutOfBoundsException:
	 *             if insert position is out of range
	 */
	public ByteArray insert(int at, byte input) throws IndexOutOfBoundsException {
		byte[] ls = new byte[1];
		ls[0] = input;
		return insert(at, ls, 1); // ok
	}

	/**
	 * insert at given position, then shift appropriate amount of Bytes right
	 * (might need to resize the byte[] array to fit the new data)
	 * 
	 * @return this
	 */
	public ByteArray insert(int at, byte[] input, int inputLength) throws IndexOutOfBoundsException {
		// at may equal size, which appends.
		if (at > size || at < 0)
			throw new IndexOutOfBoundsException();
		
		// resize it if necessary
		if (size + inputLength > buffer.length) {
			// Grow before shifting, or the shift would run past the end of the array.
			ensureCapacity(size + inputLength); // resize -- copy Bytes while resize
		}
		
		// shift the Bytes to the right at specific location/position
		int leng = size - at;	
		// System.arraycopy handles overlapping ranges as if through a temporary copy, so the tail
		// moves right intact. With size 5, inserting 3 bytes at 2 moves 3 bytes to index 5 and
		// gives size 8.
		System.arraycopy( buffer, at, buffer, at + inputLength, leng);	
		
		// insert a new set of Bytes to the target buffer
		System.arraycopy(input, 0, buffer, at, inputLength);
		size += inputLength;
		return this;
	}
	
	/**
	 * insert what Bytes directly to the target , then with rest-data being
	 * shifted proper amount of positions to the right
	 * 
	 * @param input
	 *            byte array to be inserted into the target buffer
	 */
	public ByteArray insert(int at, byte[] input)
			throws IndexOutOfBoundsException {
		return insert(at, input, input.length);
	}

	/**
	 * 
	 * @param at
	 * @param input
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public ByteArray insert(int at, ByteArray input)
			throws IndexOutOfBoundsException {
		// Only the first input.size bytes of its backing array are inserted.
		return insert(at, input.buffer, input.size);
	}

	/**
	 * insert a empty section to the Bytes a the given position
	 * @param at
	 * @param leng
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public ByteArray insertSection(int at, int leng) 
			throws IndexOutOfBoundsException {
		byte[] ls = new byte[leng];
		for(int i=0; i<leng; i++) {
			ls[i] = 0;
		}
		return insert(at, ls ,leng);
 	}
	
	/**
	 * get actual length
	 * 
	 * @return
	 */
	public int length() {
		return size;
	}
	
	/**
	 * append another ByteArray object to the end of the target buffer
	 * @param input
	 * @return
	 */
	public ByteArray append(ByteArray input) {
		return this.insert(size, input);
	}
	
	/**
	 * append a Bytes slice to the end of the target buffer
	 * @param input
	 * @return
	 */
	public ByteArray append(byte[] input) {
		return this.insert(size, input);
	}
	
	/**
	 * Set Bit input to a given position with boolean value
	 * 
	 * @param pos
	 *            starting from 0 (MSB of the first byte)
	 * @param status
	 *            : TRUE to set the bit to 1; otherwise FALSE to clear it to 0
	 * @throws IndexOutOfBoundsException
	 */
	public void setBitAt(int pos, boolean status) throws IndexOutOfBoundsException {
		// Bits are numbered from the MSB of byte 0, so pos 9 is byte 1 with mask 0x40.
		int bytepos = pos / 8; // zero-based
		int bitpos = 7 - ( pos%8); // zero-based
		int mask = 1 << bitpos;

		// index check
		if (bytepos < 0 || bytepos >= size)
			throw new IndexOutOfBoundsException();

		// updating the Bits
		if (status == true)
			buffer[bytepos] = (byte) ( buffer[bytepos] | mask);
		else
			buffer[bytepos] = (byte) ( buffer[bytepos] & ~mask);
	}
	

	public void setByte(int i, byte d) {
		// Not checked against length(); any index of the backing array can be written.
		buffer[i] = d;
	}
	
	public int toInt() {
		// Big-endian. The -1 returned for more than 4 bytes equals the value of FF FF FF FF, so
		// the two cannot be told apart.
		if (this.size > 4) return -1; // return error code 
		
		// fill in leftmost Bytes with 00
	   	if(size < 4) {
    		// The wrapper's size equals its array length, so insertSection always grows into a new
    		// array and this object's buffer stays unchanged.
    		ByteArray padding = new ByteArray(buffer);
    		padding.insertSection(0, 4-size);
    		return ByteBuffer.wrap(padding.getBytes()).getInt();    		
    	}
    	return ByteBuffer.wrap(buffer).getInt();
	}
	
	public long toLong() {
		// Big-endian. The -1 returned for more than 8 bytes equals the value of eight FF bytes.
		if (this.size > 8) return -1; // return error code 
		
		// fill in leftmost Bytes with 00
	   	if(this.size < 8) {
    		ByteArray padding = new ByteArray(buffer);
    		padding.insertSection(0, 8-size);
    		return ByteBuffer.wrap(padding.getBytes()).getLong();    		
    	}
    	return ByteBuffer.wrap(buffer).getLong();
	}
	
	@Override
	public String toString() {
		// Prints only the first size bytes, separated by spaces.
		return HexString.hexifyByteArray(buffer, ' ', size);
	}

}
