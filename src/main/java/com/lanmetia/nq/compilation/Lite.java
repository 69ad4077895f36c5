/*
 * Memberless marker for type declarations, kept in class files, not reflection.
 */
package com.lanmetia.nq.compilation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Lite {
}
