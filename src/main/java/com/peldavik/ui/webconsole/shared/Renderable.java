package com.peldavik.ui.webconsole.shared;

/**
 * An interface used to display an Object in a IdentifiableGroupRenderer. In
 * order to display a {@code Renderable} object in an
 * IdentifiableGroupRenderer, the implementation of
 * {@link #getRenderableId()} must resolve to a YANG-identifier compatible
 * String, i.e. it must contain only alphanumeric characters and underscores and
 * must start with an alphabetic character or an underscore. A Renderable should
 * only have one IdentifiableGroupRenderer associated with it.<br>
 * <br>
 * When using a {@code Renderable}, it is your responsibility that the
 * renderable ids are unique. In case they are not, this will be visible on
 * the ID column, since each {@code Renderable} will have it's own rendered
 * version which will override the last added. Also there is no sanitization of
 * the data for creation of {@code Renderable}s, so whichever data is defined
 * for the {@code Renderable} will be used, even if it is empty or containing
 * unsupported XML characters.<br>
 * 
 */
public interface Renderable {

  /**
   * @return returns the identifier within its group
   */
  String getRenderableId();

  /**
   * Derive a group-id from the value. E.g. resolve a Collection into a groupId.
   * Empty groups by Collections are not possible, if the value resolves into an
   * empty list or list of null values, it will return null as the id.
   * 
   * @param groupValue the value identifying the group
   * @return the derived group id
   */
  <E extends Enum<E>> String deriveRenderableGroupId(E groupValue);
}
