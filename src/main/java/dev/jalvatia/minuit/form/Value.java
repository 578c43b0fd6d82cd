/*
 * A sealed choice of boolean, int or string, one record per kind.
 */
package dev.jalvatia.minuit.form;

public sealed interface Value permits Value.Bool, Value.Num, Value.Str {
    record Bool(boolean value) implements Value {}

    record Num(int value) implements Value {}

    record Str(String value) implements Value {}
}
