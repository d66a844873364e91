/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Encoder, which JDK 17 no longer has.
 * Only the member the library calls; the encoding itself is java.util.Base64's.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

	/** MIME Base64 in lines of 76 characters, each ended by a line break, as JDK 8 gave. */
	public String encodeBuffer(byte[] bytes) {
		String text = Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes);
		return text.isEmpty() ? text : text + "\n";
	}
}
