/*
 * Callback receiving a menu-triggered ItemAction with any number of untyped parameters.
 */
package app.listener;

import app.action.ItemAction;

public interface MenuListener
{
  void onMenuAction(ItemAction action, Object... params);
}
