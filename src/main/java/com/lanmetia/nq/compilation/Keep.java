package com.lanmetia.nq.compilation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marker for types whose names must be kept as they are (they are reached by name or by
 * reflection); it can annotate types only, never members.
 */
@Target(ElementType.TYPE)
public @interface Keep {
}
