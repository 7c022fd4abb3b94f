package com.e1c.g5rt.ans.core.designtime.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose members are reached by reflection (JSON binding), so an obfuscator must keep their names.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface DisableProguard {
}
