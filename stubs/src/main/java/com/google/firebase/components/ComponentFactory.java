// Stand-in for Firebase's component factory interface (Firebase is not served by any registry
// here): builds one component from the container it is given.
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
