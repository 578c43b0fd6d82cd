/*
 * Gives an abstract base, mapped by its Adapter annotation to java.lang.Record, whose subclasses
 * must define equals, hashCode and toString.
 */
package dev.jalvatia.minuit.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base;

import xyz.wagyourtail.jvmdg.version.Adapter;

@Adapter("Ljava/lang/Record;")
public abstract class J_L_Record {

    @Override
    public abstract boolean equals(Object obj);
    @Override
    public abstract int hashCode();
    @Override
    public abstract String toString();

}
