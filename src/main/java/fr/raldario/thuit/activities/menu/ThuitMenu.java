/*
 * Contract for context menus tied to one object: fill adds its items, and onSelectedItem handles
 * the chosen item.
 */
package fr.raldario.thuit.activities.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import fr.raldario.thuit.environment.Environment;

public interface ThuitMenu<T> {
    void fill(Context pContext, Environment pEnvironment, Menu pMenu, T pObject);

    boolean onSelectedItem(MenuItem pItem);
}
