/*
 * Enumerates the ten actions a listed item can trigger through listeners.
 */
package app.action;

public enum ItemAction
{
  EDIT,
  SHARE,
  WEB,
  EMAIL,
  CALL,
  OPEN_MAP,
  TOGGLE,
  SUMMARY,
  UN_ASSIGNED,
  DEL_FAVORITE
}
