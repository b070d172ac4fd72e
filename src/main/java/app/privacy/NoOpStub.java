/*
 * Offers a single static method whose body is empty.
 */
package app.privacy;

public abstract class NoOpStub {
    public static void doNothing() {}
}
