/*
 * Stand-in: LzmaCodec was built against an LZMA decoder known only under this short name. This
 * adapter hands each call it makes on to the same coder as served by com.github.jponge:lzma-java.
 */
package A.A.B;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lzma.sdk.lzma.Decoder;

public class C {
    private final Decoder decoder = new Decoder();

    /** Reads the five bytes of coder properties; false when they are not valid. */
    public boolean A(byte[] properties) {
        return decoder.setDecoderProperties(properties);
    }

    /** Decodes outSize bytes; false when the data stream is broken. */
    public boolean A(InputStream in, OutputStream out, long outSize) throws IOException {
        return decoder.code(in, out, outSize);
    }
}
