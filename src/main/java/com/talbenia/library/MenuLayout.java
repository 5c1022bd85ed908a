/*
 * Fills one group of an Android Menu with items described by styled resources, and keeps track of
 * the selected item. It builds that item's title, icon and Layout on demand, creating the Layout
 * by reflection from a class name given in the style. selectedId is the latest choice and
 * committedId the previous or acknowledged one. The getters reuse cached values only while the two
 * ids match. For example, with item 5 selected, select(7) sets committed to 5 and selected to 7,
 * so the getters reload from item 7's style. Once equalize() sets committed to 7, later calls use
 * the cache again.
 */
package com.talbenia.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.talbenia.R;
import com.talbenia.view.Layout;

import java.lang.reflect.Constructor;

public class MenuLayout {

    private final Context context;
    private final Menu menu;
    private final int groupId;

    private Drawable cachedIcon;
    private Layout cachedLayout;
    private String cachedTitle;

    private int committedId;
    private int selectedId;

    private MenuLayout(Context context, Menu menu, int groupId, int layouts) {
        this.context = context;
        this.menu = menu;
        this.groupId = groupId;
        // A layouts value of 0 adds nothing and leaves the menu untouched; selectedId then stays
        // 0.
        if (layouts != 0) {
            // The group's existing items are removed first, so building the menu again does not
            // duplicate them.
            menu.removeGroup(groupId);
            final TypedArray items = context.getResources().obtainTypedArray(layouts);
            for (int i = 0; i < items.length(); i++) {
                // Each array entry is a style resource id. The same id becomes the menu item id
                // and, later, the style that the getters read.
                final int item = items.getResourceId(i, 0);
                if (item != 0) {
                    final TypedArray layout = context.obtainStyledAttributes(item, R.styleable.TalbeniaMenu);
                    final MenuItem menuItem = menu.add(groupId, item, 0, layout.getString(R.styleable.TalbeniaMenu_title))
                            .setIcon(layout.getDrawable(R.styleable.TalbeniaMenu_icon));
                    layout.recycle();
                    // The first valid item becomes the initial selection; select also moves the
                    // old selectedId, 0, into committedId.
                    if (selectedId == 0) {
                        select(menuItem);
                    }
                }
            }
            items.recycle();
            // Exclusive checking means that checking one item unchecks the others in the group.
            menu.setGroupCheckable(groupId, true, true);
        }
    }

    public static MenuLayout create(Context context, Menu parentMenu, int menuId) {
        // The array of menu layouts comes from the talbeniaMenu attribute of the context's theme.
        final TypedArray typedArray = context.obtainStyledAttributes(R.styleable.TalbeniaMenu);
        final int layouts = typedArray.getResourceId(R.styleable.TalbeniaMenu_talbeniaMenu, 0);
        typedArray.recycle();
        return new MenuLayout(context, parentMenu, menuId, layouts);
    }

    public static MenuLayout create(Context context, SubMenu subMenu, int menuId, int layouts) {
        return new MenuLayout(context, subMenu, menuId, layouts);
    }

    public void equalize() {
        this.committedId = selectedId;
    }

    public boolean equals() {
        return committedId == selectedId;
    }

    public Drawable getIcon() {
        final Drawable result;
        // The cache is used only when it is non-null and nothing has been selected since
        // equalize().
        if (cachedIcon != null && equals()) {
            result = cachedIcon;
        } else {
            final TypedArray layout = context.obtainStyledAttributes(selectedId, R.styleable.TalbeniaMenu);
            result = layout.getDrawable(R.styleable.TalbeniaMenu_icon);
            layout.recycle();
            cachedIcon = result;
        }
        return result;
    }

    public Layout getLayout() {
        Layout layout;
        if (cachedLayout != null && equals()) {
            layout = cachedLayout;
        } else {
            final TypedArray typedArray = context.obtainStyledAttributes(selectedId, R.styleable.TalbeniaMenu);
            try {
                final String className = typedArray.getString(R.styleable.TalbeniaMenu_viewClass);
                // The style's viewClass must name a class that has a (Context, int) constructor;
                // it is passed the selected style id. Any failure gives null. A null is stored but
                // never reused, because the cache check needs a non-null value, so the next call
                // tries again.
                final Class<?> target = Class.forName(className);
                final Constructor<?> constructor = target.getDeclaredConstructor(Context.class, int.class);
                layout = (Layout) constructor.newInstance(context, selectedId);
            } catch (Exception ex) {
                ex.printStackTrace();
                layout = null;
            }
            typedArray.recycle();
            cachedLayout = layout;
        }
        return layout;
    }

    public String getTitle() {
        final String result;
        if (cachedTitle != null && equals()) {
            result = cachedTitle;
        } else {
            final TypedArray layout = context.obtainStyledAttributes(selectedId, R.styleable.TalbeniaMenu);
            result = layout.getString(R.styleable.TalbeniaMenu_title);
            layout.recycle();
            cachedTitle = result;
        }
        return result;
    }

    public boolean onBackPressed() {
        // Delegates to the layout of the current selection, building it if the cache can't be
        // used.
        return getLayout().onBackPressed();
    }

    public boolean select(MenuItem item) {
        boolean result;
        final int id = item.getItemId();
        // Items from another group are refused with false, so the caller can handle them some
        // other way.
        if (menu.findItem(id).getGroupId() != groupId) {
            result = false;
        } else {
            item.setChecked(true);
            // The previous selection becomes committedId, so equals() turns false whenever a
            // different item is chosen.
            committedId = selectedId;
            selectedId = id;
            result = true;
        }
        return result;
    }
}
