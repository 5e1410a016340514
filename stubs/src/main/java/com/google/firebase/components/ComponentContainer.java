// Stand-in for Firebase's component container interface (Firebase is not served by any registry
// here): only the member the app's component factory is given.
package com.google.firebase.components;

public interface ComponentContainer {
    <T> T get(Class<T> anInterface);
}
