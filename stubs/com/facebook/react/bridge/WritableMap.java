// Stand-in for React Native's WritableMap (com.facebook.react:react-android): the arguments
// handed to a JavaScript task.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
}
