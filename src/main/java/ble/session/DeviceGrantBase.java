/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package ble.session;

public abstract class DeviceGrantBase {}
