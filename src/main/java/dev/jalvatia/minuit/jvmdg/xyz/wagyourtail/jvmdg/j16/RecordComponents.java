package dev.jalvatia.minuit.jvmdg.xyz.wagyourtail.jvmdg.j16;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

/**
 * Annotate records with this to hold their components.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@NestMembers(RecordComponents.Value.class)
public @interface RecordComponents {

    /**
     * The components of the record.
     *
     * @return the components
     */
    Value[] value();

    @NestHost(RecordComponents.class)
    @interface Value {
        /**
         * The name of the component.
         *
         * @return the name
         */
        String name();

        /**
         * The type of the component.
         *
         * @return the type
         */
        Class<?> type();
    }
}
