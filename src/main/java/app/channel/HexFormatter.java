/*
 * Converts one boxed byte to exactly two lowercase hex digits, as a Kotlin Function1 from Byte to
 * text, so it fits calls that take such a mapping.
 */
package app.channel;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

public final class HexFormatter implements Function1<Byte, CharSequence> {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final CharSequence invoke(Byte obj) {
        byte value = obj.byteValue();
        // Both paths run the same code, so kind never changes the output.
        switch (this.kind) {
            case 1: {
				// Masking with 255 drops sign extension: byte -1 becomes 255, which formats as
				// "ff" and not as "ffffffff".
				int unsignedValue = value & 255;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(unsignedValue)}, 1));
            }
        }
		int unsignedValue = value & 255;
        return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(unsignedValue)}, 1));
    }
}
