/*
 * Empty marker interface; implementers share a type but no members.
 */
package core;

public interface Target {
}
