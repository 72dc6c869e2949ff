package xign.client.entity.team;

/**
 * The developer programs a membership can be in, best first: the declaration order is the
 * memberships' natural order.
 */
public enum ProgramName {
	Enterprise, Developer, Free
}
