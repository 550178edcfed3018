package q0;

import kotlin.jvm.functions.Function1;

/** kotlin.jvm.functions.Function1 as the files name it: a(p) is invoke(p). */
public interface l_2<P, R> extends Function1<P, R> {
    R a(P p);

    @Override
    default R invoke(P p) {
        return a(p);
    }
}
