// Stand-in for DataFixerUpper: marker for a type constructor of one argument (type witness).
package com.mojang.datafixers.kinds;

public interface K1 {
}
