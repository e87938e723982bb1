/*
 * Callback receiving an ItemAction together with any number of untyped parameters.
 */
package app.listener;

import app.action.ItemAction;

public interface ActionListener
{
  void onAction(ItemAction action, Object... params);
}
