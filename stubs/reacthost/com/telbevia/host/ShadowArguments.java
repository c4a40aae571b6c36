// Stand-in for React Native's native maps: Arguments.createMap() gives a JVM JavaOnlyMap on any
// thread instead of a WritableNativeMap, which needs RN's native libraries. Tests and the example.
package com.telbevia.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
