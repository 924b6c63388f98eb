/*
 * Stand-in: LzmaCodec was built against an LZMA encoder known only under this short name. This
 * adapter hands each call it makes on to the same coder as served by com.github.jponge:lzma-java.
 */
package A.A.B;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lzma.sdk.ICodeProgress;
import lzma.sdk.lzma.Encoder;

public class A_2 {
    private final Encoder encoder = new Encoder();

    /** Match finder: 0 for BT2, 1 for BT4. */
    public boolean A(int matchFinder) {
        return encoder.setMatchFinder(matchFinder);
    }

    public boolean G(int dictionarySize) {
        return encoder.setDictionarySize(dictionarySize);
    }

    public boolean K(int numFastBytes) {
        return encoder.setNumFastBytes(numFastBytes);
    }

    /** Writes the five bytes of coder properties. */
    public void B(OutputStream out) throws IOException {
        encoder.writeCoderProperties(out);
    }

    public void A(InputStream in, OutputStream out, long inSize, long outSize, ICodeProgress progress) throws IOException {
        encoder.code(in, out, inSize, outSize, progress);
    }
}
