// Stand-in, under Robolectric only, for React Native's native maps (they need its C++ runtime):
// Arguments.createMap/createArray give React Native's own Java maps, which, as the native ones
// do, throw UnexpectedNativeTypeException when a number is read from another type and turn
// nested maps into HashMaps in toArrayList. Registered in robolectric.properties.
package org.elverex.imtoken.robolectric;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap() {
      @Override
      public int getInt(String name) {
        try {
          return super.getInt(name);
        } catch (ClassCastException e) {
          throw new UnexpectedNativeTypeException(e.getMessage());
        }
      }
    };
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray() {
      @Override
      public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = super.toArrayList();
        list.replaceAll(item -> item instanceof ReadableMap ? ((ReadableMap) item).toHashMap() : item);
        return list;
      }
    };
  }
}
