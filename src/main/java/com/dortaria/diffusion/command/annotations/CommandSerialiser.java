package com.dortaria.diffusion.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so that the annotation can be read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandSerialiser {
    /**
     * Specification string that this serialiser handles.
     */
    String spec();
    Class<?> valueType(); // The class of the value to be serialised
}
