/*
 * One team membership on a platform; comparing memberships compares their ProgramName values, and
 * a null name on either side throws NullPointerException.
 */
package xign.client.entity.team;

import com.experitest.utils.DontObfuscate;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPTeamMembership extends ADPEntity implements Comparable<ADPTeamMembership> {

	public String platform;
	public ProgramName name;

	/**
	 * Memberships are ordered by program, best first.
	 */
	@Override
	public int compareTo(ADPTeamMembership otherMembership) {
		return name.compareTo(otherMembership.name);
	}
}
