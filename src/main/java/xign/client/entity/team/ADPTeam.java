/*
 * Team data record whose sort order comes from its best membership, defined by the natural order
 * of ADPTeamMembership.
 */
package xign.client.entity.team;

import com.experitest.utils.DontObfuscate;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPTeam extends ADPEntity implements Comparable<ADPTeam> {

    public ADPTeamMember teamAgent;
    public ADPTeamMember currentTeamMember;
    public Date dateCreated;
    public String teamId;
    public String name;
    public Map<String, Object> extendedTeamAttributes;
    public String type;
    public List<ADPTeamMembership> memberships;
    public String status;

    public ADPTeamMembership bestMembership() {
        // Sorts a copy of the memberships and takes the smallest; an empty list throws
        // IndexOutOfBoundsException.
        return memberships.stream().sorted().collect(Collectors.toList()).get(0);
    }

    public boolean isFreeProvisioningProgram() {
        // True only for type "Individual" where every "ios" membership is the Free program; with
        // no ios memberships at all, noneMatch is true.
        return (type.equals("Individual") && memberships.stream()
                .filter(membership -> membership.platform.equals("ios"))
                .noneMatch(membership -> membership.name != ProgramName.Free));
    }

    @Override
    public int compareTo(ADPTeam otherTeam) {
        // Teams rank by their smallest memberships, so both teams need at least one membership.
        return bestMembership().compareTo(otherTeam.bestMembership());
    }
}
