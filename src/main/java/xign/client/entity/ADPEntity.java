/*
 * Common base type for the client entity classes; it declares no members.
 */
package xign.client.entity;

public class ADPEntity {
}
