/*
 * Stand-in for ActiveAndroid's @Column (see com/activeandroid/ActiveAndroid.java): ActiveAndroid
 * isn't served by any registry here.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A model field stored in the column of this name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    String name();
}
