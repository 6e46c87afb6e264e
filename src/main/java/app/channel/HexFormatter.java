package app.channel;

import java.util.Arrays;

/**
 * Formats one byte as two lowercase hex digits. Masking with 255 maps -1 to "ff" and 10 to "0a".
 * Every kind gives the same output.
 */
public final class HexFormatter implements a0.l_2 {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object f(Object obj) {
        int i = this.kind;
        byte value = ((Byte) obj).byteValue();
        switch (i) {
            case 1: {
				int unsignedValue = value & 255;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(unsignedValue)}, 1));
            }
        }
		int unsignedValue = value & 255;
        return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(unsignedValue)}, 1));
    }
}
