/*
 * Decodes bytes with the platform default charset and puts the given character wherever the input
 * is malformed or unmappable, so bad bytes never raise a decoding error.
 */
package any.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * A Reader in the platform charset that puts the given character in place of the bytes that it
 * can't decode.
 */
public class InputFixableStreamReader extends InputStreamReader {

    public InputFixableStreamReader(InputStream in, char replacement) {
	super(in, Charset.defaultCharset().newDecoder()
	      .onMalformedInput(CodingErrorAction.REPLACE)
	      .onUnmappableCharacter(CodingErrorAction.REPLACE)
	      .replaceWith(String.valueOf(replacement)));
    }
}
