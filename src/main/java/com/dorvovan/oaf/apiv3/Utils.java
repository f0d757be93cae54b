/*
 * Reads and writes Android system properties by calling the hidden android.os.SystemProperties
 * class through reflection. Each reader looks the class up by name, then picks its call path by
 * SDK level. Below 28 it makes an instance and invokes on it; otherwise it invokes with the Class
 * object as the receiver. Every method prints the stack trace of a reflection failure and falls
 * back to null, false or 0, so callers cannot tell a failed lookup from an unset property. No
 * state is kept between calls.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utils {
    /**
     * Passes null as the default to get(String, String). The result is whatever the platform
     * returns for the key, and null when any reflective step throws.
     */
    public static String getProperty(String key) {
        String ret = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] parameters = {String.class, String.class};
            Constructor<?> declaredConstructor;
            Object obj;
            Method method;
            // Below SDK 28 the method is invoked on a fresh instance made through the public
            // no-argument constructor, which is the only step that can raise
            // InstantiationException.
            if (Build.VERSION.SDK_INT < 28) {
                declaredConstructor = systemProperties.getConstructor();
               obj = declaredConstructor.newInstance();
               method = systemProperties.getMethod("get", parameters);
               ret = (String)method.invoke(obj, key, null);
            }else {
                // For a static method, reflection ignores the receiver, so passing the Class
                // object here acts like passing null.
                method = systemProperties.getMethod("get", parameters);
               ret = (String)method.invoke(systemProperties, key, null);
            }
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
         e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same lookup as getProperty(String), but it forwards the caller's default. If reflection
     * fails the result is null rather than defaultValue: getProperty(k, "x") returns null when the
     * class is not found.
     */
    public static String getProperty(String key,String defaultValue) {
        String ret = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] parameters = {String.class, String.class};

            Constructor<?> declaredConstructor;
            Object obj;
            Method method;
            if (Build.VERSION.SDK_INT < 28) {
                declaredConstructor = systemProperties.getConstructor();
                obj = declaredConstructor.newInstance();
                method = systemProperties.getMethod("get", parameters);
                ret = (String) method.invoke(obj, key, defaultValue);
            }else {
                method = systemProperties.getMethod("get", parameters);
                ret = (String) method.invoke(systemProperties, key, defaultValue);
            }
        }catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Calls getBoolean with a fixed default of false and unboxes the Boolean, so an unset key and
     * a failed lookup both give false.
     */
    public static boolean getPropertyBoolean(String key) {
        boolean ret = false;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] parameters = {String.class, boolean.class};
            Constructor<?> declaredConstructor;
            Object obj;
            Method method;
              if (Build.VERSION.SDK_INT < 28) {
                declaredConstructor = systemProperties.getConstructor();
                obj = declaredConstructor.newInstance();
                method = systemProperties.getMethod("getBoolean", parameters);
                ret = (Boolean)method.invoke(obj, key, false);
            } else {
                method = systemProperties.getMethod("getBoolean", parameters);
                ret = (Boolean)method.invoke(systemProperties, key, false);
            }
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        }
        return ret;
    }

    /**
     * Calls getInt with a default of 0 and unboxes the Integer, so an unset key, a failed lookup
     * and a stored 0 all give 0.
     */
    public static int getPropertyInt(String key) {
        int ret = 0;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] parameters = {String.class, int.class};
            Constructor<?> declaredConstructor;
            Object obj;
            Method method;
            if (Build.VERSION.SDK_INT < 28) {
                declaredConstructor = systemProperties.getConstructor();
               obj = declaredConstructor.newInstance();
               method = systemProperties.getMethod("getInt", parameters);
               ret = (Integer)method.invoke(obj, key, 0);
            } else {
               method = systemProperties.getMethod("getInt", parameters);
               ret = (Integer)method.invoke(systemProperties, key, 0);
            }
        } catch (ClassNotFoundException e) {
           e.printStackTrace();
        } catch (NoSuchMethodException e) {
           e.printStackTrace();
        } catch (IllegalAccessException e) {
           e.printStackTrace();
        } catch (InvocationTargetException e) {
           e.printStackTrace();
        } catch (InstantiationException e) {
           e.printStackTrace();
        }
        return ret;
    }

    /**
     * Invokes the static set method with a null receiver. Returns true once invoke returns, and
     * false on any Exception, including an error inside set that arrives wrapped as
     * InvocationTargetException.
     */
    public static boolean setProperty(String key,String value) {
         try{
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] parameters = {String.class,String.class};
            Method method;
             method = systemProperties.getDeclaredMethod("set",parameters);
             method.invoke(null, key,value);
             return true;
         } catch (Exception e) {
             e.printStackTrace();
             return false;
         }
    }
}
