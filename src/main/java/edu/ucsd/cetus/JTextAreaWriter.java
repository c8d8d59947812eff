package edu.ucsd.cetus;

import java.io.Writer;

import javax.swing.JTextArea;

/**
 * A Writer that appends what is written to a text area
 */
public class JTextAreaWriter extends Writer {
	private final JTextArea textArea;

	/**
	 * @param textArea The text area to write into
	 */
	public JTextAreaWriter(JTextArea textArea) {
		this.textArea = textArea;
	}

	/**
	 * Append len characters of cbuf, from off, to the text area
	 */
	@Override
	public void write(char[] cbuf, int off, int len) {
		textArea.append(new String(cbuf, off, len));
	}

	/**
	 * Nothing is buffered
	 */
	@Override
	public void flush() {
	}

	/**
	 * The text area stays open
	 */
	@Override
	public void close() {
	}
}
