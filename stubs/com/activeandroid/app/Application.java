// A stand-in for the ActiveAndroid ORM, written from this project's callers: the base class of
// the app's Application. The app itself calls ActiveAndroid.initialize in its onCreate.
package com.activeandroid.app;

/**
 * Empty here, whereas ActiveAndroid's Application initializes ActiveAndroid in its own onCreate.
 */
public class Application extends android.app.Application {
}
