// Stand-in for Minecraft 1.21.1: marks a static void m(GameTestHelper) method as a GameTest.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** Structure template placed before the test (namespaced by the holder unless prefixed). */
    String template() default "";
}
