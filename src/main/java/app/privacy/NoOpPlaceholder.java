/*
 * Offers a single static method with an empty body.
 */
package app.privacy;

public abstract class NoOpPlaceholder {
    public static void doNothing() {}
}
