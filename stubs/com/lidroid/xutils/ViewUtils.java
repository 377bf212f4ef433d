// Stand-in for xUtils 2's ViewUtils, written for this app.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnScroll;
import com.lidroid.xutils.view.annotation.event.OnScrollStateChanged;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills @ViewInject fields and binds @OnClick, @OnScroll and @OnScrollStateChanged methods of the
 * target and its own superclasses (any visibility). Views come from the activity itself, or else
 * from root. A field whose type does not fit its view is left unset.
 */
public class ViewUtils {

    public static void inject(Object activity) {
        inject(activity, null);
    }

    public static void inject(Object target, View root) {
        // list view id -> {onScroll method, onScrollStateChanged method}: both share one listener
        Map<Integer, Method[]> scroll = new HashMap<>();
        for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android.")
                && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ViewInject inject = f.getAnnotation(ViewInject.class);
                if (inject != null) {
                    try {
                        f.setAccessible(true);
                        f.set(target, find(target, root, inject.value()));
                    } catch (Exception ignored) {
                    }
                }
            }
            for (Method m : c.getDeclaredMethods()) {
                m.setAccessible(true);
                OnClick click = m.getAnnotation(OnClick.class);
                if (click != null) {
                    for (int id : click.value()) {
                        find(target, root, id).setOnClickListener(v -> invoke(m, target, v));
                    }
                }
                OnScroll onScroll = m.getAnnotation(OnScroll.class);
                for (int id : onScroll == null ? new int[0] : onScroll.value()) {
                    scroll.computeIfAbsent(id, k -> new Method[2])[0] = m;
                }
                OnScrollStateChanged changed = m.getAnnotation(OnScrollStateChanged.class);
                for (int id : changed == null ? new int[0] : changed.value()) {
                    scroll.computeIfAbsent(id, k -> new Method[2])[1] = m;
                }
            }
        }
        for (Map.Entry<Integer, Method[]> e : scroll.entrySet()) {
            Method[] ms = e.getValue();
            ((AbsListView) find(target, root, e.getKey())).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (ms[1] != null) {
                        invoke(ms[1], target, view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    if (ms[0] != null) {
                        invoke(ms[0], target, view, first, visible, total);
                    }
                }
            });
        }
    }

    private static View find(Object target, View root, int id) {
        return target instanceof Activity ? ((Activity) target).findViewById(id) : root.findViewById(id);
    }

    private static void invoke(Method m, Object target, Object... args) {
        try {
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
