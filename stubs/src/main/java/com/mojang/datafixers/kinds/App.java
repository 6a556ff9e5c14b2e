// Stand-in for DataFixerUpper: a value of type F<A>, where F is a type witness.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
