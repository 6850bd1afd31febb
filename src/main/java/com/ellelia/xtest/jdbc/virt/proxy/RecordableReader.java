package com.ellelia.xtest.jdbc.virt.proxy;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Reads the whole text of a Reader when made, so that the text can be recorded, and hands the
 * same characters on to whoever reads it.
 */
public class RecordableReader extends StringReader {
	private final String _text;

	public RecordableReader(Reader reader) throws IOException {
		this(readAll(reader));
	}

	private RecordableReader(String text) {
		super(text);
		_text = text;
	}

	private static String readAll(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		reader.transferTo(writer);
		return writer.toString();
	}

	@Override
	public String toString() {
		return _text;
	}
}
