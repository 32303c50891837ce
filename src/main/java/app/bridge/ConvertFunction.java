/*
 * A one-argument function whose behaviour is fixed by kind. Kind 0 formats a byte as two lowercase
 * hex digits. Any other kind returns the target only when it is a MatchedTarget, and null
 * otherwise.
 */
package app.bridge;

import core.Target;
import filter.MatchedTarget;
import kotlin.jvm.functions.Function1;

public final class ConvertFunction implements Function1 {

    public final int kind;

    public ConvertFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                {
                    // Two lowercase hex digits for one byte.
                    byte value = ((Byte) arg).byteValue();
                    // Negative bytes print as their unsigned value, so -1 gives 'ff' and 10 gives
                    // '0a'.
                    return String.format("%02x", value);
                }
            default:
                {
                    Target target = (Target) arg;
                    return target instanceof MatchedTarget ? target : null;
                }
        }
    }
}
