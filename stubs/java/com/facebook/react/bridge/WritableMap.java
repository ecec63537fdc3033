// Stand-in for React Native, written from this app's calls; no JavaScript engine or bundle runs here.
package com.facebook.react.bridge;

/** A map handed to JavaScript. */
public interface WritableMap {
}
