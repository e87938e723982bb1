/*
 * Single-value enum whose only constant, REMOVE, marks a removal action.
 */
package app.action;

public enum RemoveAction
{
  REMOVE
}
