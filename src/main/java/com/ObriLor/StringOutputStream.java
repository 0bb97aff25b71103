/*
 * Collects written bytes as a string, turning each byte into the char of the same value from 0 to
 * 255.
 */
package com.ObriLor;

import java.io.IOException;
import java.io.OutputStream;

class StringOutputStream extends OutputStream {
	private StringBuilder _builder = new StringBuilder();

	@Override
	public void write(int oneByte) throws IOException {
		// The mask keeps only the low byte, so a written -61 becomes char 195; multi-byte
		// encodings are not decoded.
		_builder.append((char)(oneByte & 0xFF));
	}
	
	@Override
	public String toString() {
		return _builder.toString();
	}
}
