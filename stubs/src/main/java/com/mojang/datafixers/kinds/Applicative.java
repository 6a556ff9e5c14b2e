// Stand-in for DataFixerUpper: combines boxed values of a type constructor with a plain function.
package com.mojang.datafixers.kinds;

import com.mojang.datafixers.util.Function3;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    <A, B, C, R> App<F, R> apply3(Function3<A, B, C, R> function, App<F, A> a, App<F, B> b, App<F, C> c);
}
