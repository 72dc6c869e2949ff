package com.experitest.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose names an obfuscator must keep. Nothing reads it at run time.
 */
@Target(ElementType.TYPE)
public @interface DontObfuscate {
}
