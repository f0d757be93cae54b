// A stand-in for the ActiveAndroid ORM, written from this project's callers: marks a model field
// as a table column. A field whose type is another model is a foreign key holding that row's id.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * ActiveAndroid's ConflictAction also has ROLLBACK, FAIL and IGNORE; this stub keeps only
     * these two.
     */
    enum ConflictAction {ABORT, REPLACE}

    enum ForeignKeyAction {NO_ACTION, SET_NULL, CASCADE}

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
