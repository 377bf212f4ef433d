// Stand-in for xUtils 2's OnScrollStateChanged, written for this app.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an onScrollStateChanged(AbsListView,int) method bound to these list views. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnScrollStateChanged {
    int[] value();
}
