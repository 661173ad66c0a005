/*
 * Hands every class lookup to the parent loader unchanged, except names starting with
 * android.os.Build, which fail before the parent is asked.
 */
package com.bradeno.android;

/**
 * The test JVM's system class loader. RxJava asks the system class loader for android.os.Build to
 * tell whether it runs on Android; there android-all's Build is uninstrumented and cannot start.
 * Robolectric's sandbox gives the app its own Build, so here the lookup is answered "not found".
 */
public class HostClassLoader extends ClassLoader {
    public HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The prefix test also catches nested classes such as android.os.Build$VERSION.
        if (name.startsWith("android.os.Build")) throw new ClassNotFoundException(name);
        return super.loadClass(name, resolve);
    }
}
