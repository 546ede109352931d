package io.dcloud.feature.uniapp.annotation;

/**
 * Stand-in for the uni-app SDK: marks a module method that JS may call; the host finds it at run time.
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
