package net.pridano.arcanum.c;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks types, fields and methods that the native core reaches by name. */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface ReferencedFromNative {}
